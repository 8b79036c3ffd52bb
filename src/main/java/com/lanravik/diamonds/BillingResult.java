package com.lanravik.diamonds;

/**
 * The outcome of a billing call: a response code (0 is success; the billing service's codes are
 * positive, the session's own are -1000 and below) and a message.
 */
final class BillingResult {
    final int code;
    final String message;

    BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    boolean isSuccess() {
        // Only 0 is success; every other code, positive or negative, is a failure.
        return code == 0;
    }

    boolean isFailure() {
        return !isSuccess();
    }
}
