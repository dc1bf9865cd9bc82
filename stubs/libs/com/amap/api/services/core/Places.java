// Stand-in for the AMap SDK: the place list (amap/places.json on the class path) that the search and location stand-ins answer from.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Places {
    public static final class City {
        public String name, province, cityCode, adCode;
        public double lat, lng;
    }

    public static final class Place {
        public String id, name, address, type, district, adCode;
        public double lat, lng;
        public City city;
        public final List<Place> subs = new ArrayList<>();
        /** Only for sub places: the short name ("东广场"). */
        public String sub;
    }

    private static List<City> cities;
    private static List<Place> places;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (places == null) load();
        return places;
    }

    public static synchronized List<City> cities() {
        if (cities == null) load();
        return cities;
    }

    private static void load() {
        try (InputStream in = Places.class.getClassLoader().getResourceAsStream("amap/places.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            List<City> cs = new ArrayList<>();
            JSONArray ca = root.getJSONArray("cities");
            for (int i = 0; i < ca.length(); i++) {
                JSONObject o = ca.getJSONObject(i);
                City c = new City();
                c.name = o.getString("name");
                c.province = o.getString("province");
                c.cityCode = o.getString("cityCode");
                c.adCode = o.getString("adCode");
                c.lat = o.getDouble("lat");
                c.lng = o.getDouble("lng");
                cs.add(c);
            }
            List<Place> ps = new ArrayList<>();
            JSONArray pa = root.getJSONArray("places");
            for (int i = 0; i < pa.length(); i++) {
                JSONObject o = pa.getJSONObject(i);
                Place p = new Place();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.address = o.getString("address");
                p.type = o.getString("type");
                p.district = o.getString("district");
                p.adCode = o.getString("adCode");
                p.lat = o.getDouble("lat");
                p.lng = o.getDouble("lng");
                for (City c : cs) if (c.name.equals(o.getString("city"))) p.city = c;
                JSONArray sa = o.optJSONArray("subs");
                for (int j = 0; sa != null && j < sa.length(); j++) {
                    JSONObject so = sa.getJSONObject(j);
                    Place s = new Place();
                    s.id = p.id + "-" + (j + 1);
                    s.name = so.getString("name");
                    s.sub = so.getString("sub");
                    s.address = p.address;
                    s.type = p.type;
                    s.district = p.district;
                    s.adCode = p.adCode;
                    s.city = p.city;
                    s.lat = so.getDouble("lat");
                    s.lng = so.getDouble("lng");
                    p.subs.add(s);
                }
                ps.add(p);
            }
            cities = cs;
            places = ps;
        } catch (Exception e) {
            throw new IllegalStateException("amap/places.json could not be read", e);
        }
    }

    /** The place closest to the point. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : all()) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** True when city is empty, or names the place's city by name (either containing the other), city code or adcode. */
    public static boolean inCity(Place p, String city) {
        if (city == null || city.trim().isEmpty()) return true;
        String c = city.trim();
        return p.city.name.contains(c) || c.contains(p.city.name.replace("市", ""))
                || c.equals(p.city.cityCode) || c.equals(p.city.adCode) || c.equals(p.adCode);
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
