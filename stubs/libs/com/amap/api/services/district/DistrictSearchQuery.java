// Stand-in for the AMap SDK: keywords of a district search.
package com.amap.api.services.district;

public class DistrictSearchQuery {
    private String keywords;

    public DistrictSearchQuery() {
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
