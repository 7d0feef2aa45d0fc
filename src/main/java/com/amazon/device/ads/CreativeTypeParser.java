/*
 * Reads a JSON array of integer codes and turns them into one creative type plus resize, expansion
 * and modeless flags. The constructor does all the parsing, one element at a time.
 */
package com.amazon.device.ads;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CreativeTypeParser takes a response and parses special values into creative types and other
 * values.
 */
public class CreativeTypeParser {

    /**
     * toString returns the display name. A short code is set only for the two interstitial types.
     */
    public enum CreativeType {
        IMAGE_BANNER("Image Banner"),
        MRAID_1("MRAID 1.0"),
        MRAID_2("MRAID 2.0"),
        INTERSTITIAL("Interstitial", "i"),
        MODELESS_INTERSTITIAL("Modeless Interstitial", "mi");

        private final String displayName;
        private final String shortCode;

        CreativeType(final String displayName) {
            this(displayName, null);
        };

        CreativeType(final String displayName, final String shortCode) {
            this.displayName = displayName;
            this.shortCode = shortCode;
        };

        @Override public final String toString() {
            return displayName;
        }
    };

    private static final String TAG = CreativeTypeParser.class.getSimpleName();
    private final Logger logger = new LoggerFactory().getLogger(TAG);

    private CreativeType creativeType;
    private boolean allowsResize = false;
    private boolean allowsExpansion = false;
    private boolean modelessAllowed = false;

    CreativeTypeParser(final JSONArray creativeTypes) {
        // With a null array, creativeType stays null and every flag stays false.
        if (creativeTypes != null) {
            for (int i = 0; i < creativeTypes.length(); i++) {
                try {
                    // A non-integer element throws JSONException, which is caught and logged
                    // below, so the remaining elements are still parsed.
                    final int creativeType = creativeTypes.getInt(i);
                    // Codes not listed here are ignored. Type codes overwrite each other, so the
                    // last one wins: [1007, 1016] ends as MRAID_1. Flag codes only switch a flag
                    // on and never clear it.
                    switch (creativeType) {
                        case 1007:
                            this.creativeType = CreativeType.IMAGE_BANNER;
                            break;
                        case 1016:
                            this.creativeType = CreativeType.MRAID_1;
                            break;
                        case 1017:
                            this.creativeType = CreativeType.MRAID_2;
                            break;
                        case 1008:
                            this.creativeType = CreativeType.INTERSTITIAL;
                            break;
                        // Either 1001 or 1002 sets the resize flag, and the same flag is set again
                        // if both appear.
                        case 1001:
                        case 1002:
                            allowsResize = true;
                            break;
                        case 1003:
                        case 1004:
                            allowsExpansion = true;
                            break;
                        case 1014:
                            modelessAllowed = true;
                            break;
                    }
                } catch (JSONException e) {
                    logger.warn("Unable to parse creative type: %s", e.getMessage());
                }
            }
        }
    }
}
