package com.zalvovan.core;

/**
 * NONE before createSession, INITIALIZING while the constants load, INITIALIZED after.
 */
public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED
}
