package com.amazon.device.ads;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
final class StringEncoder {
    private StringEncoder() {
    }

    /** URL-encodes the text as UTF-8. */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
