// Stand-in for the AMap SDK: driving route search, answered with the straight line between the two points.
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    public static final int DRIVING_SINGLE_DEFAULT = 0;
    /** Assumed driving speed of the straight-line route, 30 km/h in m/s. */
    private static final double SPEED = 30 / 3.6;

    public RouteSearch(Context context) {
    }

    /** Blocking. One path of one step from start to end; distance by haversine, duration at 30 km/h. */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) throws AMapException {
        if (query == null || query.getFromAndTo() == null || query.getFromAndTo().getFrom() == null || query.getFromAndTo().getTo() == null) {
            throw new AMapException(AMapException.AMAP_CLIENT_INVALID_PARAMETER);
        }
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        // A great-circle line stands in for a road route, whereas the AMap SDK plans the drive
        // along roads through its online route service.
        float distance = (float) Places.distance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        long duration = Math.round(distance / SPEED);
        List<LatLonPoint> line = Arrays.asList(new LatLonPoint(from.getLatitude(), from.getLongitude()), new LatLonPoint(to.getLatitude(), to.getLongitude()));
        DriveStep step = new DriveStep(distance, duration, line);
        List<DrivePath> paths = new ArrayList<>();
        paths.add(new DrivePath(distance, duration, Collections.singletonList(step)));
        return new DriveRouteResult(paths);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints, List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            // The mode, passedByPoints, avoidpolygons and avoidRoad arguments are dropped, whereas
            // the AMap SDK sends them with the route request.
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }
}
