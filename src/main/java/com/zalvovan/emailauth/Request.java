package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

/**
 * An email-auth request: the action (see Executor.execute), its parameters and the callback that
 * gets its Response.
 */
public class Request {
    public int action;
    public Map<String, Object> params = new HashMap<>();
    public Callback callback;
}
