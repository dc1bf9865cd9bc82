// Stand-in for the AMap SDK: POI search over the shipped place list (keyword, category codes, city, circle bound).
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;

public class PoiSearch {
    private Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Blocking. A place matches when the keyword (if any) is in its name or address, its type code
     * falls under one of the "|"-separated categories (if any), and it lies inside the bound, or,
     * without a bound, in the query's city. Bound results are nearest first and carry their distance.
     */
    public PoiResult searchPOI() throws AMapException {
        // Only the bundled place list is searched, whereas the AMap SDK sends the query to its
        // online POI search service.
        if (query == null) throw new AMapException(AMapException.AMAP_CLIENT_INVALID_PARAMETER);
        String keyword = query.getQueryString() == null ? "" : query.getQueryString().trim();
        String[] categories = query.getCategory() == null ? new String[0] : query.getCategory().split("\\|");
        ArrayList<PoiItem> items = new ArrayList<>();
        for (Places.Place p : Places.all()) {
            if (!keyword.isEmpty() && !p.name.contains(keyword) && !p.address.contains(keyword)) continue;
            if (!inCategories(p.type, categories)) continue;
            int distance = -1;
            if (bound != null) {
                double d = Places.distance(bound.getCenter().getLatitude(), bound.getCenter().getLongitude(), p.lat, p.lng);
                if (d > bound.getRange()) continue;
                distance = (int) Math.round(d);
            } else if (!Places.inCity(p, query.getCity())) {
                continue;
            }
            PoiItem item = new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.address);
            item.setTypeCode(p.type);
            item.setProvinceName(p.city.province);
            item.setCityName(p.city.name);
            item.setCityCode(p.city.cityCode);
            item.setAdName(p.district);
            item.setAdCode(p.adCode);
            item.setDistance(distance);
            ArrayList<SubPoiItem> subs = new ArrayList<>();
            for (Places.Place s : query.subPois ? p.subs : new ArrayList<Places.Place>()) {
                subs.add(new SubPoiItem(s.id, s.name, s.sub, new LatLonPoint(s.lat, s.lng)));
            }
            item.setSubPois(subs);
            items.add(item);
        }
        if (bound != null) items.sort((a, b) -> Integer.compare(a.getDistance(), b.getDistance()));
        // Only the first pageSize matches are returned.
        return new PoiResult(new ArrayList<>(items.subList(0, Math.min(items.size(), query.getPageSize()))));
    }

    /** "150000" covers every type code starting "15", "150200" those starting "1502", a full code only itself. */
    private static boolean inCategories(String type, String[] categories) {
        boolean any = false;
        for (String c : categories) {
            String code = c.trim();
            if (code.isEmpty()) continue;
            any = true;
            while (code.length() > 2 && code.endsWith("00")) code = code.substring(0, code.length() - 2);
            if (type.startsWith(code)) return true;
        }
        return !any;
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        /**
         * The value is stored, but searchPOI never reads it, whereas the AMap SDK returns extra
         * POI details when it is "all".
         */
        private String extensions = "base";
        private boolean subPois;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.category = ctgr;
            this.city = city;
        }

        public String getQueryString() {
            return query;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public String getExtensions() {
            return extensions;
        }

        public void setExtensions(String extensions) {
            this.extensions = extensions;
        }

        public void requireSubPois(boolean isRequire) {
            this.subPois = isRequire;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.range = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }
}
