package com.amazon.device.ads;

import org.json.JSONException;
import org.json.JSONObject;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
final class JsonUtils {
    private JsonUtils() {
    }

    static long getLong(JSONObject json, String name, long fallback) {
        return json.optLong(name, fallback);
    }

    static void put(JSONObject json, String name, long value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // Only a null name fails, and the callers always give one.
        }
    }

    static void put(JSONObject json, String name, int value) {
        put(json, name, (long) value);
    }

    static void put(JSONObject json, String name, double value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // NaN and infinities are not JSON numbers; they are left out.
        }
    }

    static void put(JSONObject json, String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // Only a null name fails, and the callers always give one.
        }
    }
}
