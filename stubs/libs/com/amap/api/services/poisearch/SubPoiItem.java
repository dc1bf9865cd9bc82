// Stand-in for the AMap SDK: a part of a POI (entrance, terminal, square).
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;

public class SubPoiItem {
    private String poiId;
    private String title;
    private String subName;
    private LatLonPoint latLonPoint;

    /**
     * Unlike the SDK's SubPoiItem, this stub has no setters, so this constructor leaves every
     * field null.
     */
    public SubPoiItem() {
    }

    SubPoiItem(String poiId, String title, String subName, LatLonPoint latLonPoint) {
        this.poiId = poiId;
        this.title = title;
        this.subName = subName;
        this.latLonPoint = latLonPoint;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubName() {
        return subName;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
