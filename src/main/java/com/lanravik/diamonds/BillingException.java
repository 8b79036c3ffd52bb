package com.lanravik.diamonds;

/**
 * Thrown by the billing session when a call cannot start because another asynchronous operation is
 * still running.
 */
final class BillingException extends Exception {
    /**
     * The message names the asynchronous operation that is still running.
     */
    BillingException(String message) {
        super(message);
    }
}
