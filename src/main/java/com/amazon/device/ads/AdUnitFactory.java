/*
 * Builds an AdUnit from an AdContext given by the caller.
 */
package com.amazon.device.ads;

interface AdUnitFactory {

    AdUnit createAdUnit(AdContext context);

}
