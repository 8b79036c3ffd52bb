package com.lanravik.diamonds;

/**
 * Called when the billing service announces that the purchases changed.
 */
interface Callback {
    /**
     * Carries no data; whoever handles it must read the purchases again itself.
     */
    void onFired();
}
