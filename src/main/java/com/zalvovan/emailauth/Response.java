package com.zalvovan.emailauth;

import java.util.Map;

/**
 * The result of a Request: resultCode 0 on success, else the error code and its message.
 */
public class Response {
    public int resultCode;
    public String resultMessage;
    public Map<String, Object> resultData;
}
