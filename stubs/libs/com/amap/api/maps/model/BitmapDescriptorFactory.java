// Stand-in for the AMap SDK: makes marker icons from a resource or a view.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    /**
     * Keeps the view itself, unlike AMap, which draws it to a bitmap.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(0, view);
    }
}
