// Stand-in for the AMap SDK: district search over the cities and districts of the shipped place list.
package com.amap.api.services.district;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;

public class DistrictSearch {
    private DistrictSearchQuery query;

    public DistrictSearch(Context context) {
    }

    public DistrictSearchQuery getQuery() {
        return query;
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    /**
     * Blocking. Cities whose name matches the keywords ("杭州" or "杭州市"), or whose city code or
     * adcode equals them, then districts by name or adcode; a district's centre is the mean of its places.
     */
    public DistrictResult searchDistrict() throws AMapException {
        // Answers from the local place list, whereas AMap's searchDistrict queries AMap's online
        // service.
        String k = query == null || query.getKeywords() == null ? "" : query.getKeywords().trim();
        if (k.isEmpty()) throw new AMapException(AMapException.AMAP_CLIENT_INVALID_PARAMETER);
        ArrayList<DistrictItem> items = new ArrayList<>();
        for (Places.City c : Places.cities()) {
            if (c.name.contains(k) || k.contains(c.name.replace("市", "")) || k.equals(c.cityCode) || k.equals(c.adCode)) {
                items.add(new DistrictItem(c.name, c.adCode, new LatLonPoint(c.lat, c.lng)));
            }
        }
        ArrayList<String> seen = new ArrayList<>();
        for (Places.Place p : Places.all()) {
            if (seen.contains(p.adCode) || !(p.district.contains(k) || k.equals(p.adCode))) continue;
            seen.add(p.adCode);
            double lat = 0, lng = 0;
            int n = 0;
            for (Places.Place q : Places.all()) {
                if (q.adCode.equals(p.adCode)) {
                    lat += q.lat;
                    lng += q.lng;
                    n++;
                }
            }
            items.add(new DistrictItem(p.district, p.adCode, new LatLonPoint(lat / n, lng / n)));
        }
        return new DistrictResult(items);
    }
}
