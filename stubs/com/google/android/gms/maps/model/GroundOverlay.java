// Stand-in for Google Maps Android API v2 GroundOverlay (Play services, not served by any
// registry): an image laid on a GoogleMap; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<?> map;

    /** Made by GoogleMap.addGroundOverlay; map is the map's overlay list. */
    public GroundOverlay(Collection<?> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
