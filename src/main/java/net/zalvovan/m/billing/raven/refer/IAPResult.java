/*
 * Carries one outcome: a fixed response code and message, plus a detail code that can still be set
 * after construction. The codes come either from the IAPResponse table, whose constructor pairs
 * each code from 0 to 9 with a default message, or directly from the server as plain ints.
 * isSuccess compares only the response code with 0, so the detail code never affects it.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * Result of an IAP call: a response code (an IAPResponse code, a server code or a plugin-specific
 * negative code), a detail code (the market's own code for MARKET_ERROR, 1 = user cancelled) and a
 * message.
 */
public class IAPResult {
    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        RESPONSE_PENDING(1, "Purchase is pending"),
        PARAMETER_INVALIDATE(2, "Invalid parameter"),
        INITIALIZE_FAIL(3, "IAP is not initialized"),
        NO_SUPPORTED_API(4, "Not supported API"),
        MARKET_ERROR(5, "Market error"),
        ITEM_INVALIDATE(6, "Invalid item"),
        BILL_VERIFY_ERROR(7, "Billing verification failed"),
        BILL_SERVER_ERROR(8, "Billing server error"),
        EXCEPTION_OCCURE(9, "Exception occurred");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    private final int response;
    private int detailCode;
    private final String message;

    /**
     * The detail code starts at 0. Use setDetailCode once the market's own code is known.
     */
    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    /**
     * Copies the enum's code and default message. For example, BILL_VERIFY_ERROR gives response 7
     * and the message "Billing verification failed".
     */
    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.getMessage());
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the number is compared, so a server code that happens to be 0 also counts as success.
     */
    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
