package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

/**
 * A kit that follows the application lifecycle and the session events.
 */
public interface IRequest extends ApplicationCallback, SessionCallback {
}
