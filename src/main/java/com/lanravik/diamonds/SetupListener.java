package com.lanravik.diamonds;

/**
 * Hears the end of the billing setup.
 */
interface SetupListener {
    /**
     * result carries the outcome of the setup, whether it succeeded or failed.
     */
    void onSetupFinished(BillingResult result);
}
