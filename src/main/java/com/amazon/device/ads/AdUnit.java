/*
 * Describes an ad unit by its key, name, targeting and response source.
 */
package com.amazon.device.ads;

import com.amazon.device.ads.Targeting.AdTargeting;

interface AdUnit {
    String getKey();
    String getName();
    AdTargeting getTargeting();
    AdResponse getAdSource();
}
