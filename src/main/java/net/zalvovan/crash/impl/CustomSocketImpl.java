/*
 * Wraps another SocketImpl and forwards each socket operation to it through reflection, so that
 * activity on the socket can be recorded into a NetworkBreadcrumb kept per creating thread. The
 * static initializer looks up SocketImpl's protected fields and methods once. invokeDelegate calls
 * a method by its index in reflectedMethods, and refreshLocalValues then copies address, fd and
 * ports back, so this object mirrors the delegate's state. The stream getters wrap the delegate's
 * streams in filters that count bytes, read the HTTP request and status lines, and record
 * failures. Sockets created on one thread share a breadcrumb through ThreadRecordStore until close
 * removes it.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class CustomSocketImpl extends SocketImpl {

	/**
	 * Protected SocketImpl fields, read from the delegate through reflection
	 * so that this implementation mirrors its state
	 */
	private static Field addressField, fdField, portField, localPortField;

	/**
	 * SocketImpl methods, invoked on the delegate through reflection by index
	 */
	private static Method reflectedMethods[] = new Method[20];

	/**
	 * True when all reflective lookups succeeded; otherwise calls to the
	 * delegate are skipped
	 */
	private static boolean reflectionReady = false;

	/**
	 * Looks up the reflected fields and methods and makes them accessible
	 */
	static {
		// The assignments below take these names by position: address 0, fd 1, localport 2, port
		// 3.
		String privateFields[] = new String[] { "address", "fd", "localport", "port" };
		// Each name's position is the index that callers pass to invokeDelegate; the three
		// "connect" entries at 4, 5 and 6 are told apart only by the parameter types below, so
		// reordering either list breaks every call site.
		String privateMethods[] = new String[] { "accept", "available", "bind", "close", "connect", "connect", "connect", "create", "getFileDescriptor", "getInetAddress",
				"getInputStream", "getLocalPort", "getOutputStream", "getPort", "listen", "sendUrgentData", "setPerformancePreferences", "shutdownInput", "shutdownOutput", "supportsUrgentData" };
		try {
			// If the runtime's SocketImpl lacks a field, NoSuchFieldException leaves
			// reflectionReady false, and every invokeDelegate call then returns null without
			// calling the delegate.
			addressField = SocketImpl.class.getDeclaredField(privateFields[0]);
			fdField = SocketImpl.class.getDeclaredField(privateFields[1]);
			localPortField = SocketImpl.class.getDeclaredField(privateFields[2]);
			portField = SocketImpl.class.getDeclaredField(privateFields[3]);
			AccessibleObject[] accessibleObjs = { addressField, fdField, localPortField, portField };
			for (AccessibleObject obj : accessibleObjs) {
				if (obj != null) {
					obj.setAccessible(true);
				}
			}
			// Parameter types must match the SocketImpl signatures exactly, or getDeclaredMethod
			// throws NoSuchMethodException.
			reflectedMethods[0] = SocketImpl.class.getDeclaredMethod(privateMethods[0], SocketImpl.class);
			reflectedMethods[1] = SocketImpl.class.getDeclaredMethod(privateMethods[1]);
			reflectedMethods[2] = SocketImpl.class.getDeclaredMethod(privateMethods[2], InetAddress.class, int.class);
			reflectedMethods[3] = SocketImpl.class.getDeclaredMethod(privateMethods[3]);
			reflectedMethods[4] = SocketImpl.class.getDeclaredMethod(privateMethods[4], InetAddress.class, int.class);
			reflectedMethods[5] = SocketImpl.class.getDeclaredMethod(privateMethods[5], SocketAddress.class, int.class);
			reflectedMethods[6] = SocketImpl.class.getDeclaredMethod(privateMethods[6], String.class, int.class);
			reflectedMethods[7] = SocketImpl.class.getDeclaredMethod(privateMethods[7], boolean.class);
			reflectedMethods[8] = SocketImpl.class.getDeclaredMethod(privateMethods[8]);
			reflectedMethods[9] = SocketImpl.class.getDeclaredMethod(privateMethods[9]);
			reflectedMethods[10] = SocketImpl.class.getDeclaredMethod(privateMethods[10]);
			reflectedMethods[11] = SocketImpl.class.getDeclaredMethod(privateMethods[11]);
			reflectedMethods[12] = SocketImpl.class.getDeclaredMethod(privateMethods[12]);
			reflectedMethods[13] = SocketImpl.class.getDeclaredMethod(privateMethods[13]);
			reflectedMethods[14] = SocketImpl.class.getDeclaredMethod(privateMethods[14], int.class);
			reflectedMethods[15] = SocketImpl.class.getDeclaredMethod(privateMethods[15], int.class);
			reflectedMethods[16] = SocketImpl.class.getDeclaredMethod(privateMethods[16], int.class, int.class, int.class);
			reflectedMethods[17] = SocketImpl.class.getDeclaredMethod(privateMethods[17]);
			reflectedMethods[18] = SocketImpl.class.getDeclaredMethod(privateMethods[18]);
			reflectedMethods[19] = SocketImpl.class.getDeclaredMethod(privateMethods[19]);
			// The methods are protected in SocketImpl, so each one needs setAccessible before
			// invoke can reach it on the delegate.
			Method[] methods = reflectedMethods;
			AccessibleObject[] accessibleMethods = new AccessibleObject[methods.length];
			for (int i = 0; i < methods.length; i++) {
				accessibleMethods[i] = methods[i];
			}
			for (AccessibleObject obj : accessibleMethods) {
				if (obj != null) {
					obj.setAccessible(true);
				}
			}
			// Reached only when every lookup and setAccessible call has succeeded.
			reflectionReady = true;
		} catch (NoSuchFieldException e) {
			reflectionReady = false;
		} catch (NoSuchMethodException e2) {
			reflectionReady = false;
		} catch (SecurityException e3) {
			reflectionReady = false;
		}
	}

	/**
	 * The delegate class that will be used to perform default implementations
	 * of all methods inserted in this implementation
	 */
	private SocketImpl delegate = null;

	/**
	 * The current thread id
	 */
	private long threadId;

	/**
	 * The current record being processed in this thread
	 */
	private NetworkBreadcrumb breadcrumb;

	/**
	 * Session information necessary to handle the configurations
	 */
	private CrashReportComponent config;

	/**
	 * Log handler that is passed, with config, to each NetworkBreadcrumb this socket creates.
	 */
	private LogHandlerComponent session;

	public CustomSocketImpl(SocketImpl delegate , CrashReportComponent config, LogHandlerComponent session) {
		this.delegate = delegate;
		// The id of the thread that constructs the socket keys the breadcrumb, even if the socket
		// is later used or closed on another thread.
		this.threadId = Thread.currentThread().getId();
		this.breadcrumb = ThreadRecordStore.getInstance().get(this.threadId);
		this.config = config;
		this.session = session;

		// The first socket on a thread creates and stores the breadcrumb; later sockets on that
		// thread reuse it until a close removes it.
		if (this.breadcrumb == null) {
			this.breadcrumb = new NetworkBreadcrumb(this.config, this.session);
			ThreadRecordStore.getInstance().put(Thread.currentThread().getId(), this.breadcrumb);
		}

		// Copies the delegate's initial fields so that ensureOpen and the DNS check see its state
		// from the start.
		refreshLocalValues();
	}

	/**
	 * Invokes the reflected method on the delegate. A reflection exception is
	 * returned instead of thrown; null is returned when nothing was invoked
	 */
	private Object invokeDelegate(int methodIndex, Object[] param) {
		// Reflection exceptions are returned rather than thrown, so each caller chooses its own
		// handling; getters such as getPort cast the result directly.
		Object result = null;
		if ((this.delegate != null) && reflectionReady) {
			try {
				result = reflectedMethods[methodIndex].invoke(this.delegate, param);
			} catch (IllegalAccessException e) {
				result = e;
			} catch (InvocationTargetException e) {
				result = e;
			} finally {
				// Runs in finally so the mirrored fields follow the delegate even when the invoked
				// method threw, for example fd set by create or cleared by close.
				refreshLocalValues();
			}
		}
		return result;
	}

	/**
	 * Refresh the current values stored in the delegate during the method
	 * invocation
	 */
	private void refreshLocalValues() {
		try {
			// Writes the delegate's protected fields into this object's inherited fields, which
			// ensureOpen and SocketImpl's own methods read.
			address = (InetAddress) addressField.get(delegate);
			fd = (FileDescriptor) fdField.get(delegate);
			port = (Integer) portField.get(delegate);
			localport = (Integer) localPortField.get(delegate);
			if ((address != null) && (TextUtils.isEmpty(breadcrumb.getDnsARecord()))) {
				breadcrumb.setDnsCName(address.getCanonicalHostName());
				breadcrumb.setDnsARecord(address.getHostAddress());
			}
		} catch (IllegalAccessException e) {
			CrashLogger.error("CustomSocketImpl.updateLocalValues error. Error message : " + e.getMessage());
		}
	}

	@Override
	public final void accept(SocketImpl newSocket) throws IOException {
		// A failed delegate accept surfaces the delegate's IOException unchanged; an
		// IllegalAccessException is dropped.
		rethrowDelegateIOException(invokeDelegate(0, new Object[] { newSocket }));
	}

	@Override
	public final int available() throws SocketException {
		// ensureOpen rejects a null or invalid fd before the delegate is called; any IOException,
		// including one from ensureOpen, is recorded on the breadcrumb and rethrown as the
		// SocketException it is.
		try {
			ensureOpen();
			return (Integer) rethrowDelegateFailure(invokeDelegate(1, new Object[0]));
		} catch (IOException exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure(exception);
			}
			throw exception;
		}
	}

	@Override
	public final void bind(InetAddress localAddress, int localPort) throws IOException {
		rethrowDelegateIOException(invokeDelegate(2, new Object[] { localAddress, localPort }));
	}

	@Override
	public final void close() {
		// Removing the breadcrumb after the delegate closes means the next socket created on this
		// thread starts a fresh one.
		invokeDelegate(3, new Object[0]);
		ThreadRecordStore.getInstance().remove(threadId);
	}

	@Override
	public final void connect(InetAddress netAddress, int port) throws IOException {
		Object result = invokeDelegate(4, new Object[] { netAddress, port });
		// Any reflection exception is recorded; a wrapped IOException or unchecked exception is
		// rethrown.
		if (result instanceof Exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure((Exception) result);
			}
			// Clears the mirrored fd after a failed connect, overriding the value
			// refreshLocalValues copied, so ensureOpen then rejects stream access on this socket.
			if (IOException.class.isAssignableFrom(((Exception) result).getCause().getClass())) {
				fd = null;
				throw ((IOException) ((Exception) result).getCause());
			}
			if (((Exception) result).getCause() instanceof RuntimeException) {
				throw (RuntimeException) ((Exception) result).getCause();
			}
		}
	}

	@Override
	public final void connect(SocketAddress remoteAddress, int timeout) throws IOException {
		// Same handling as connect(InetAddress, int): the failure is recorded, fd is cleared when
		// the cause is an IOException, and a runtime cause is rethrown.
		Object result = invokeDelegate(5, new Object[] { remoteAddress, timeout });
		if (result instanceof Exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure((Exception) result);
			}
			if (IOException.class.isAssignableFrom(((Exception) result).getCause().getClass())) {
				fd = null;
				throw ((IOException) ((Exception) result).getCause());
			}
			if (((Exception) result).getCause() instanceof RuntimeException) {
				throw (RuntimeException) ((Exception) result).getCause();
			}
		}
	}

	@Override
	public final void connect(String remoteHost, int remotePort) throws IOException {
		Object result = invokeDelegate(6, new Object[] { remoteHost, remotePort });
		if (result instanceof Exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure((Exception) result);
			}
			if (IOException.class.isAssignableFrom(((Exception) result).getCause().getClass())) {
				fd = null;
				throw ((IOException) ((Exception) result).getCause());
			}
			if (((Exception) result).getCause() instanceof RuntimeException) {
				throw (RuntimeException) ((Exception) result).getCause();
			}
		}
	}

	@Override
	public final void create(boolean isStream) {
		// After the delegate creates its descriptor, the breadcrumb gets a URL from
		// resolveLocal(false) and the network kind; parseRequestHead may later replace the URL
		// once an HTTP request line is written.
		invokeDelegate(7, new Object[] { isStream });
		breadcrumb.setUrl(CrashUtils.AddressResolver.resolveLocal(false));
		breadcrumb.setNetworkKind(CrashReportComponent.getNetworkType());
	}

	@Override
	public final FileDescriptor getFileDescriptor() {
		return (FileDescriptor) invokeDelegate(8, new Object[0]);
	}

	@Override
	public final InetAddress getInetAddress() {
		return (InetAddress) invokeDelegate(9, new Object[0]);
	}

	@Override
	public final InputStream getInputStream() throws SocketException {
		try {
			ensureOpen();
			InputStream inputStream = (InputStream) rethrowDelegateFailure(invokeDelegate(10, new Object[0]));
			// Leaves the stream unwrapped when the delegate already returns a
			// MonitoredInputStream, as a delegate that is itself a CustomSocketImpl would, so
			// bytes are counted once; otherwise each call returns a new wrapper.
			inputStream = (inputStream instanceof MonitoredInputStream) ? inputStream : new MonitoredInputStream(inputStream);
			return inputStream;
		} catch (IOException exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure(exception);
			}
			throw exception;
		}
	}

	@Override
	public final int getLocalPort() {
		return (Integer) invokeDelegate(11, new Object[0]);
	}

	@Override
	public final OutputStream getOutputStream() throws SocketException {
		try {
			ensureOpen();
			OutputStream outputStream = (OutputStream) rethrowDelegateFailure(invokeDelegate(12, new Object[0]));
			// Same single-wrapping rule as getInputStream, applied to the output side.
			outputStream = (outputStream instanceof MonitoredOutputStream) ? outputStream : new MonitoredOutputStream(outputStream);
			return outputStream;
		} catch (IOException exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure(exception);
			}
			throw exception;
		}
	}

	@Override
	public final int getPort() {
		return (Integer) invokeDelegate(13, new Object[0]);
	}

	@Override
	public final void listen(int backlogCount) {
		invokeDelegate(14, new Object[] { backlogCount });
	}

	@Override
	public final void sendUrgentData(int data) {
		invokeDelegate(15, new Object[] { data });
	}

	@Override
	public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		invokeDelegate(16, new Object[] { connectionTime, latency, bandwidth });
	}

	@Override
	public final void shutdownInput() {
		invokeDelegate(17, new Object[0]);
	}

	@Override
	public final void shutdownOutput() {
		invokeDelegate(18, new Object[0]);
	}

	@Override
	public final boolean supportsUrgentData() {
		return (Boolean) invokeDelegate(19, new Class[0]);
	}

	@Override
	public final Object getOption(int optID) throws SocketException {
		try {
			// getOption and setOption are public on SocketImpl, so they call the delegate
			// directly, without reflection and without refreshing the mirrored fields.
			return this.delegate.getOption(optID);
		} catch (IOException exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure(exception);
			}
			throw exception;
		}
	}

	@Override
	public final void setOption(int optID, Object value) throws SocketException {
		try {
			this.delegate.setOption(optID, value);
		} catch (IOException exception) {
			if (breadcrumb != null) {
				breadcrumb.recordFailure(exception);
			}
			throw exception;
		}
	}

	@Override
	public final String toString() {
		return this.delegate.toString();
	}

	private void ensureOpen() throws SocketException {
		// fd is null before create or after a failed connect, and valid() returns false once the
		// descriptor has been closed.
		if ((fd == null) || !fd.valid()) {
			throw new SocketException("Socket is Closed");
		}
	}

	private Object rethrowDelegateFailure(Object result) throws SocketException {
		// Converts only an IOException thrown by the invoked method, to the SocketException itself
		// or to a new one carrying the original message and cause, because the callers may only
		// throw SocketException; any other result is returned for the caller's cast.
		if (result instanceof InvocationTargetException && ((InvocationTargetException) result).getCause() instanceof IOException) {
			Throwable cause = ((InvocationTargetException) result).getCause();
			if (cause instanceof SocketException) {
				throw (SocketException) cause;
			}
			SocketException socketException = new SocketException(cause.getMessage());
			socketException.initCause(cause);
			throw socketException;
		}
		return result;
	}

	/**
	 * Throws the IOException that the delegate threw, as it is, so that a failed bind or accept
	 * fails for the caller too.
	 */
	private void rethrowDelegateIOException(Object result) throws IOException {
		if (result instanceof InvocationTargetException && ((InvocationTargetException) result).getCause() instanceof IOException) {
			throw (IOException) ((InvocationTargetException) result).getCause();
		}
	}

	/**
	 * Reads the method and URL from a plain HTTP request head, for example
	 * "GET /a?b=1 HTTP/1.1\r\nHost: x\r\n". Anything else, such as TLS bytes, is ignored.
	 */
	private void parseRequestHead(String head) {
		int lineEnd = head.indexOf("\r\n");
		String[] requestLine = (lineEnd < 0 ? head : head.substring(0, lineEnd)).split(" ");
		// A chunk that fails this check leaves the method unset, so the next write is parsed
		// again.
		if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
			return;
		}
		breadcrumb.setMethod(requestLine[0]);
		String target = requestLine[1];
		// The Host header is found case-insensitively through a lowercased copy, and 7 is the
		// length of "\r\nhost:".
		int hostAt = head.toLowerCase(Locale.US).indexOf("\r\nhost:");
		if (!target.startsWith("/")) {
			breadcrumb.setUrl(target);
		} else if (hostAt >= 0) {
			int hostEnd = head.indexOf("\r\n", hostAt + 7);
			breadcrumb.setUrl("http://" + head.substring(hostAt + 7, hostEnd < 0 ? head.length() : hostEnd).trim() + target);
		} else {
			// With no Host header, only the path is recorded.
			breadcrumb.setPath(target);
		}
	}

	/**
	 * Counts the request bytes and takes the method and URL from the request head.
	 */
	private class MonitoredOutputStream extends FilterOutputStream {
		MonitoredOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			// Routes single-byte writes through the array write, so counting and parsing happen in
			// one place.
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The start time is set on every write call, not only the first.
			breadcrumb.setStartTime(System.currentTimeMillis());
			breadcrumb.addRequestVolume(len);
			if (!breadcrumb.isMethodSet()) {
				// ISO_8859_1 maps each byte to exactly one char, so no bytes fail decoding and
				// string offsets match byte offsets.
				parseRequestHead(new String(b, off, len, StandardCharsets.ISO_8859_1));
			}
			try {
				out.write(b, off, len);
			} catch (IOException exception) {
				breadcrumb.recordFailure(exception);
				throw exception;
			}
		}
	}

	/**
	 * Counts the response bytes, takes the status from the status line, and records the request
	 * when the response ends, when the stream closes, or when reading fails.
	 */
	private class MonitoredInputStream extends FilterInputStream {
		/**
		 * Set after the first chunk that returns data, so only that chunk is checked for a status
		 * line, even if it holds none.
		 */
		private boolean statusRead;

		MonitoredInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// Masking keeps a 0xFF byte as 255 rather than -1, which would read as end of stream.
			return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count;
			try {
				count = in.read(b, off, len);
			} catch (IOException exception) {
				breadcrumb.recordFailure(exception);
				throw exception;
			}
			// At end of stream, recordFailure is called with null, the same call close makes; time
			// and volume are left unchanged.
			if (count < 0) {
				breadcrumb.recordFailure(null);
				return count;
			}
			breadcrumb.setEndTime(System.currentTimeMillis());
			breadcrumb.addResponseVolume(count);
			if (!statusRead) {
				statusRead = true;
				// The split is capped at three parts: "HTTP/1.1 200 OK" gives HTTP/1.1, 200 and
				// OK, so the response code is 200; a non-numeric code is ignored.
				String[] statusLine = new String(b, off, count, StandardCharsets.ISO_8859_1).split(" ", 3);
				if (statusLine.length > 1 && statusLine[0].startsWith("HTTP/")) {
					try {
						breadcrumb.setResponseCode(Integer.parseInt(statusLine[1].trim()));
					} catch (NumberFormatException ignored) { }
				}
			}
			return count;
		}

		@Override
		public void close() throws IOException {
			// Called before the inner stream closes, so a response that is closed before end of
			// stream is still recorded.
			breadcrumb.recordFailure(null);
			super.close();
		}
	}
}
