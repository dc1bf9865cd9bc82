// Stand-in for the AMap SDK: one input suggestion.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private String poiID;
    private String name;
    private String address;
    private String district;
    private String adcode;
    private String typeCode;
    private LatLonPoint point;

    /**
     * Unlike the SDK's Tip, this stub has no setters, so a Tip made here keeps every field null.
     */
    public Tip() {
    }

    Tip(String poiID, String name, String address, String district, String adcode, String typeCode, LatLonPoint point) {
        this.poiID = poiID;
        this.name = name;
        this.address = address;
        this.district = district;
        this.adcode = adcode;
        this.typeCode = typeCode;
        this.point = point;
    }

    public String getPoiID() {
        return poiID;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Province, city and district joined, e.g. "浙江省杭州市上城区". */
    public String getDistrict() {
        return district;
    }

    public String getAdcode() {
        return adcode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
