// Stand-in for the AMap SDK: moves a marker along points over a total duration, stepped on the main looper.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MovingPointOverlay {
    private static final long FRAME_MS = 40;
    private final Marker marker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private long totalMs = 10_000;
    private long startedAt;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startedAt) / (float) totalMs);
            marker.setPosition(positionAt(fraction));
            if (fraction < 1f) handler.postDelayed(this, FRAME_MS);
        }
    };

    /**
     * The map argument is not kept here; only the marker is moved.
     */
    public MovingPointOverlay(AMap map, Marker marker) {
        this.marker = marker;
    }

    /** The marker is put on the first point. */
    public void setPoints(List<LatLng> points) {
        stopMove();
        this.points.clear();
        this.points.addAll(points);
        if (!points.isEmpty()) marker.setPosition(points.get(0));
    }

    /** Seconds for the whole way. */
    public void setTotalDuration(int duration) {
        this.totalMs = Math.max(1, duration * 1000L);
    }

    public void startSmoothMove() {
        if (points.size() < 2) return;
        handler.removeCallbacks(step);
        startedAt = SystemClock.uptimeMillis();
        handler.post(step);
    }

    public void stopMove() {
        handler.removeCallbacks(step);
    }

    /** The point at the given fraction of the way, measured by distance. */
    private LatLng positionAt(float fraction) {
        float total = 0;
        for (int i = 1; i < points.size(); i++) total += AMapUtils.calculateLineDistance(points.get(i - 1), points.get(i));
        float left = fraction * total;
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1), b = points.get(i);
            float d = AMapUtils.calculateLineDistance(a, b);
            if (left <= d && d > 0) {
                double t = left / d;
                return new LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t);
            }
            left -= d;
        }
        return points.get(points.size() - 1);
    }
}
