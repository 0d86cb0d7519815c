/*
 * Creates SocketImpl instances, either from a wrapped factory or by instantiating a given class,
 * and wraps each one in a CustomSocketImpl carrying the config and log handler unless disable was
 * called. The constructor used decides the source, and both reject a config or session that is not
 * ready. isCreatable makes one trial instance so a caller can check the source before installing
 * the factory.
 */
package net.zalvovan.crash.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

class CustomSocketImplFactory implements SocketImplFactory {

	private Class<?> implClass = null;

	private CrashReportComponent config = null;

	private LogHandlerComponent session = null;

	private SocketImplFactory delegateFactory;

	/**
	 * Once disable sets this, createSocketImpl returns the unwrapped impl, so new sockets are no
	 * longer monitored.
	 */
	private boolean bypassed = false;

	CustomSocketImplFactory(CrashReportComponent config, LogHandlerComponent session, Class<?> implClass) throws Exception {
		if (!CrashUtils.Validator.isReady(config) || !CrashUtils.Validator.isReady(session)) {
			throw new Exception("Invalid construct arguments.");
		}

		this.implClass = implClass;
		this.config = config;
		this.session = session;
	}

	CustomSocketImplFactory(CrashReportComponent config, LogHandlerComponent session, SocketImplFactory delegateFactory) throws Exception {
		if (!CrashUtils.Validator.isReady(config) || !CrashUtils.Validator.isReady(session)) {
			throw new Exception("Invalid construct arguments.");
		}

		this.delegateFactory = delegateFactory;
		this.config = config;
		this.session = session;
	}

	void disable() {
		bypassed = true;
	}

	/**
	 * Builds and discards a trial instance and returns true on success; it also returns true for a
	 * SocksSocketImpl class whose plain newInstance failed, because createSocketImpl retries that
	 * class through its declared constructor.
	 */
	public boolean isCreatable() {
		Object socketImpl = null;
		Throwable gatheredException = null;
		if (delegateFactory != null) {
			socketImpl = delegateFactory.createSocketImpl();
		} else {
			try {
				socketImpl = implClass.newInstance();
			} catch (InstantiationException e) {
				gatheredException = e;
			} catch (IllegalAccessException e) {
				gatheredException = e;
			}
		}

		if (socketImpl == null || gatheredException != null) {
			if (implClass != null) {
				boolean socksProxy = implClass.getCanonicalName().contains("SocksSocketImpl");
				return socksProxy ? true : false;
			}
			return false;
		}

		return true;
	}

	@Override
	public final SocketImpl createSocketImpl() {
		Object socketImpl = null;
		if (delegateFactory != null) {
			socketImpl = delegateFactory.createSocketImpl();
		} else {
			try {
				socketImpl = implClass.newInstance();
			} catch (InstantiationException e) {
				// retried below through the declared constructor for SocksSocketImpl
			} catch (IllegalAccessException e) {
				// retried below through the declared constructor for SocksSocketImpl
			}

			// When newInstance fails because the constructor is not accessible, SocksSocketImpl is
			// retried through its declared no-argument constructor; on failure the cause is
			// rethrown as an IllegalStateException.
			if (implClass != null) {
				boolean socksProxy = implClass.getCanonicalName().contains("SocksSocketImpl");
				if (socksProxy) {
					Exception gatheredException = null;
					try {
						Constructor<?> ctor = implClass.getDeclaredConstructor();
						if (ctor != null) {
							// setAccessible lets a non-public no-argument constructor be called.
							ctor.setAccessible(true);
							try {
								socketImpl = ctor.newInstance();
							} catch (InstantiationException e) {
								gatheredException = e;
							} catch (IllegalAccessException e) {
								gatheredException = e;
							} catch (IllegalArgumentException e) {
								gatheredException = e;
							} catch (InvocationTargetException e) {
								gatheredException = e;
							}
						}
					} catch (NoSuchMethodException e) {
						gatheredException = e;
					}
					// Throws only when no instance came from either attempt and a reflective error
					// was captured.
					if (socketImpl == null && gatheredException != null) {
						throw new IllegalStateException("Could not create " + implClass.getName(), gatheredException);
					}
				}
			}
		}

		// A null impl, for example from a failed plain instantiation of a class other than
		// SocksSocketImpl, is returned as null without wrapping.
		if (socketImpl != null && !bypassed) {
			socketImpl = new CustomSocketImpl((SocketImpl) socketImpl, config, session);
		}
		return (SocketImpl) socketImpl;
	}
}
