package com.lanravik.diamonds;

import android.util.Base64;

/**
 * Base64 decoding, and the decryption that would recover the billing public key.
 */
final class Crypto {
    private Crypto() {
    }

    /**
     * Base64.DEFAULT accepts line breaks in the text; malformed input throws
     * IllegalArgumentException instead of returning null.
     */
    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Refuses: the billing key stays hidden, so this decrypts nothing.
     *
     * @throws UnsupportedOperationException always.
     */
    static byte[] decrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("The billing key stays hidden: Crypto.decrypt decrypts nothing.");
    }
}
