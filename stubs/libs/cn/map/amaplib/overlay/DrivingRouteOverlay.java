// Stand-in for the AMap SDK route overlay helper (cn.map.amaplib): draws a DrivePath as one polyline on an AMap.
package cn.map.amaplib.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {
    private final AMap aMap;
    private final List<LatLng> points = new ArrayList<>();
    private final List<LatLng> nodes = new ArrayList<>();
    private final List<Marker> nodeMarkers = new ArrayList<>();
    private Polyline polyline;
    private boolean nodeIconVisible = true;
    private boolean colorfulLine = true;
    private boolean visible = true;
    private float routeWidth = 18;

    /** The line runs from start through every step's polyline to end; each step's first point is a node. */
    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end) {
        this.aMap = aMap;
        points.add(new LatLng(start.getLatitude(), start.getLongitude()));
        for (DriveStep step : path.getSteps()) {
            for (LatLonPoint p : step.getPolyline()) points.add(new LatLng(p.getLatitude(), p.getLongitude()));
            if (!step.getPolyline().isEmpty()) nodes.add(new LatLng(step.getPolyline().get(0).getLatitude(), step.getPolyline().get(0).getLongitude()));
        }
        points.add(new LatLng(end.getLatitude(), end.getLongitude()));
    }

    public void setNodeIconVisibility(boolean visible) {
        this.nodeIconVisible = visible;
    }

    /** Colourful draws the traffic colour (all clear: green), otherwise the plain route blue. */
    public void setIsColorfulline(boolean colorful) {
        this.colorfulLine = colorful;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (polyline != null) polyline.setVisible(visible);
        for (Marker m : nodeMarkers) m.setVisible(visible && nodeIconVisible);
    }

    public void setRouteWidth(int width) {
        this.routeWidth = width;
        if (polyline != null) polyline.setWidth(width);
    }

    /**
     * Only the route line and, when enabled, the node markers go on the map here; this overlay
     * adds no start or end marker.
     */
    public void addToMap() {
        removeFromMap();
        // Colourful or not, the route is one polyline in one colour, green or blue; no part of it
        // is coloured by traffic.
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(routeWidth)
                .color(colorfulLine ? 0xFF00FF00 : 0xFF537EDC).visible(visible));
        if (nodeIconVisible) {
            for (LatLng node : nodes) {
                // Node markers are added without an icon or title.
                Marker m = aMap.addMarker(new MarkerOptions().position(node).anchor(0.5f, 0.5f));
                m.setVisible(visible);
                nodeMarkers.add(m);
            }
        }
    }

    public void removeFromMap() {
        if (polyline != null) polyline.remove();
        polyline = null;
        for (Marker m : nodeMarkers) m.remove();
        nodeMarkers.clear();
    }

    /** Frames the whole route with the given padding in pixels. */
    public void zoomToSpan(int padding) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng p : points) b.include(p);
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), padding));
    }
}
