// Stand-in for the AMap SDK: the location client; the fix is system property "amap.location" ("lat,lng") or the first listed place, named after the nearest place.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            AMapLocation location = locate();
            if (option.isOnceLocation()) started = false;
            else handler.postDelayed(this, Math.max(1000, option.getInterval()));
            for (AMapLocationListener l : new ArrayList<>(listeners)) l.onLocationChanged(location);
        }
    };

    public AMapLocationClient(Context context) {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    /**
     * Does nothing in this stub. In the AMap SDK, creating a location client before privacy
     * agreement fails with an exception, but the constructor here never checks.
     */
    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** The first fix is handed to the listeners on the main looper; further ones every interval unless once. */
    public void startLocation() {
        started = true;
        handler.removeCallbacks(fix);
        handler.post(fix);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private static AMapLocation locate() {
        double lat, lng;
        String setting = System.getProperty("amap.location");
        if (setting != null && setting.contains(",")) {
            String[] parts = setting.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } else {
            lat = Places.all().get(0).lat;
            lng = Places.all().get(0).lng;
        }
        Places.Place p = Places.nearest(lat, lng);
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        location.setProvince(p.city.province);
        location.setCity(p.city.name);
        location.setCityCode(p.city.cityCode);
        location.setAdCode(p.adCode);
        location.setDistrict(p.district);
        location.setPoiName(p.name);
        String region = p.city.province.equals(p.city.name) ? p.city.name : p.city.province + p.city.name;
        location.setAddress(region + p.district + "靠近" + p.name);
        return location;
    }
}
