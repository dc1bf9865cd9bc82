// Stand-in for the AMap SDK: camera updates (target, zoom, framing bounds in Web-Mercator with 256 px tiles).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(c.target, clamp(zoom), c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate changeLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return changeLatLng(target);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, clamp(zoom), c.tilt, c.bearing);
            }
        };
    }

    /** Centres the bounds and picks the largest zoom at which they fit inside the map less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                double north = mercatorY(bounds.northeast.latitude);
                double south = mercatorY(bounds.southwest.latitude);
                LatLng center = new LatLng(latitude((north + south) / 2), (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
                float zoom = c.zoom;
                if (width > 2 * padding && height > 2 * padding) {
                    double xFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                    double yFraction = south - north;
                    double zx = xFraction > 0 ? log2((width - 2 * padding) / (256 * xFraction)) : MAX_ZOOM;
                    double zy = yFraction > 0 ? log2((height - 2 * padding) / (256 * yFraction)) : MAX_ZOOM;
                    zoom = clamp((float) Math.min(zx, zy));
                }
                return new CameraPosition(center, zoom, c.tilt, c.bearing);
            }
        };
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Web-Mercator y of a latitude, 0 at the north edge of the world, 1 at the south. */
    static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
