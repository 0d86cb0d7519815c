package net.zalvovan.crash.impl;

/**
 * Outcome of one upload: 0 for an HTTP 2xx answer, the HTTP status for any other answer, and the
 * temporary failures NETWORK_ERROR (no answer) and TIMEOUT, after which reports are kept for a
 * later try.
 */
class HttpResponse {
    static final int SUCCESS = 0;
    static final int NETWORK_ERROR = 65537;
    static final int TIMEOUT = 65540;

    private final int resultCode;

    HttpResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    int getResultCode() {
        return resultCode;
    }

    boolean isSuccess() {
        return resultCode == SUCCESS;
    }
}
