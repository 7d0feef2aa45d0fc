/*
 * Keeps ad units in a map keyed by getKey(), so adding a unit with an existing key replaces the
 * earlier unit.
 */
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Iterator;

final class AdUnitRegistry implements Iterable<AdUnit> {

    private final HashMap<String, AdUnit> adUnits;

    public AdUnitRegistry() {
        adUnits = new HashMap<String, AdUnit>();
    }

    public final void clear() {
        adUnits.clear();
    }

    public final void add(final AdUnit adUnit) {
        adUnits.put(adUnit.getKey(), adUnit);
    }

    public final boolean contains(final AdUnit adUnit) {
        // Matches by key only, so a different object with the same key counts as contained.
        return adUnits.containsKey(adUnit.getKey());
    }

    @Override
    public final Iterator<AdUnit> iterator() {
        return adUnits.values().iterator();
    }
}
