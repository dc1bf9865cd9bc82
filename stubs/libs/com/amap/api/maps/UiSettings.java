// Stand-in for the AMap SDK: map control and gesture switches (scroll gestures are honoured by MapView).
package com.amap.api.maps;

public final class UiSettings {
    /**
     * Only the scroll switch is read in this stub; AMap also shows zoom buttons and allows rotate
     * and tilt gestures while those switches are true.
     */
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomInByScreenCenter;
    private boolean gestureScaleByMapCenter;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public void setZoomInByScreenCenter(boolean isZoomInByScreenCenter) {
        this.zoomInByScreenCenter = isZoomInByScreenCenter;
    }

    public boolean isGestureScaleByMapCenter() {
        return gestureScaleByMapCenter;
    }

    public void setGestureScaleByMapCenter(boolean byMapCenter) {
        this.gestureScaleByMapCenter = byMapCenter;
    }
}
