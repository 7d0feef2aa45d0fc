/*
 * Static Base64 helpers. encode writes a single unbroken line, and decode turns the
 * IllegalArgumentException from malformed input into an AppException.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.util.Base64;

/**
 * The text form (Base64) of the encrypted purchase records that PurchaseDb stores.
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] text) throws AppException {
        try {
            // DEFAULT decoding skips line breaks, so text decodes whether or not it was wrapped.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AppException(e.getMessage());
        }
    }
}
