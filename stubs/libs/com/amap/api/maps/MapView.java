// Stand-in for the AMap SDK: the map view; a plain background, one-finger drags pan the camera of its AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private float lastX, lastY;
    private boolean dragged;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only a plain colour is drawn in this stub; AMap's MapView draws map tiles.
        setBackgroundColor(0xFFF2EFE9);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        map.onCreate(savedInstanceState);
    }

    /**
     * These three are empty in this stub, unlike AMap, whose MapView pauses and resumes map
     * drawing.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /** Camera reports still pending are dropped. */
    public void onDestroy() {
        map.destroy();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        map.onSaveInstanceState(outState);
    }

    /**
     * Only drags are handled here, so a pinch pans by the first finger; AMap also zooms, rotates
     * and tilts by gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.getUiSettings().isScrollGesturesEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() != lastX || event.getY() != lastY) {
                    dragged = true;
                    map.dragBy(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged) map.endDrag();
                dragged = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
