// Stand-in for the AMap SDK: the map controller; keeps camera, markers, polylines and settings, and reports camera moves.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /** The SDK's start camera: Tian'anmen, zoom 10. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    /** A change of the camera is reported to the listener (change, then finish) on the main looper; no change, no report. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        if (next.equals(camera)) return;
        camera = next;
        handler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(next);
            if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(next);
        });
    }

    /**
     * Jumps to the new camera at once, as moveCamera does. The AMap SDK instead animates the
     * camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** A drag by (dx, dy) pixels: the target moves the other way, reported at once (finish comes from endDrag). */
    void dragBy(float dx, float dy) {
        double world = 256 * Math.pow(2, camera.zoom);
        double y = CameraUpdateFactory.mercatorY(camera.target.latitude) - dy / world;
        LatLng target = new LatLng(CameraUpdateFactory.latitude(y), camera.target.longitude - dx / world * 360);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    void endDrag() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, in drawing order. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    void onSaveInstanceState(android.os.Bundle out) {
        out.putDoubleArray("amap.camera", new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    void onCreate(android.os.Bundle saved) {
        double[] c = saved == null ? null : saved.getDoubleArray("amap.camera");
        if (c != null) camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], 0, 0);
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        cameraChangeListener = null;
    }
}
