// Stand-in for the AMap SDK: a marker on the map; it keeps its state and leaves the map's list on remove().
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private boolean clickable = true;
    private boolean visible = true;
    private float zIndex;

    /** Made by AMap.addMarker, which passes its marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        // The icon and anchor of the options are dropped here; AMap's Marker keeps and draws them.
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Draws this marker above the others of its z-index (last in the map's list). */
    public void setToTop() {
        if (owner.remove(this)) owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public void destroy() {
        remove();
    }
}
