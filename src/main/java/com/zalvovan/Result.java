/*
 * Immutable outcome made of a code, an optional detail code, a message and an optional HTTP
 * status. Each public constructor sets the fields it does not take to 0 and delegates to the
 * private one.
 */
package com.zalvovan;

/**
 * The result of an SDK call: code 0 is success; detailCode and httpStatusCode tell more on failure.
 */
public class Result {
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    /**
     * Used for plain outcomes such as new Result(0, "Success") in Push; detailCode and
     * httpStatusCode are 0.
     */
    public Result(int code, String message) {
        this(code, 0, message, 0);
    }

    public Result(int code, int detailCode, String message) {
        this(code, detailCode, message, 0);
    }

    public Result(int code, String message, int httpStatusCode) {
        this(code, 0, message, httpStatusCode);
    }

    private Result(int code, int detailCode, String message, int httpStatusCode) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Only code decides success: a code of 0 counts as success even when detailCode or
     * httpStatusCode is nonzero.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", detailCode=" + detailCode + ", message='" + message
                + "', httpStatusCode=" + httpStatusCode + "}";
    }
}
