// Stand-in for the AMap SDK: geometry helpers.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.Places;

public final class AMapUtils {
    private AMapUtils() {
    }

    /** Straight-line (haversine) distance in metres. */
    public static float calculateLineDistance(LatLng from, LatLng to) {
        return (float) Places.distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
