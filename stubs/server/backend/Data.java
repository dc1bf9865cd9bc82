// Stand-in for the app's backend server: fixed catalogue (cities, service points, lines, car types with rates, drivers,
// settings, banners, recharge presets, deduction tiers) and the JSON, distance and fare helpers.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Data {
    static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    static final double CANCEL_FEE = 5.0, FREE_WAIT_MIN = 5, WAIT_FEE_PER_MIN = 0.5, LONG_KM = 15, LONG_FEE_PER_KM = 1.0;
    static final double POST_FEE = 10, POST_FREE_FROM = 200;
    static final String[] MODULE_NAMES = {"", "城际专线", "快车", "出租车", "专车"};

    static final List<JsonObject> CITIES = new ArrayList<>(), POINTS = new ArrayList<>(), LINES = new ArrayList<>(),
            CAR_TYPES = new ArrayList<>(), DRIVERS = new ArrayList<>(), SETTINGS = new ArrayList<>(), BANNERS = new ArrayList<>(),
            CHARGE_TYPES = new ArrayList<>(), DEDUCTION_RULES = new ArrayList<>(), NOTICES = new ArrayList<>();

    static {
        Object[][] cities = {
                {"1", "北京市", "110000", "北京市", "", 39.9042, 116.4074},
                {"2", "上海市", "310000", "上海市", "5", 31.2304, 121.4737},
                {"3", "广东省", "440100", "广州市", "4", 23.1291, 113.2644},
                {"4", "广东省", "440300", "深圳市", "3", 22.5431, 114.0579},
                {"5", "浙江省", "330100", "杭州市", "2", 30.2741, 120.1551}};
        String[] names = {"火车站", "机场", "市中心广场"};
        double[][] offs = {{0.03, -0.02}, {-0.05, 0.06}, {0, 0}};
        for (Object[] c : cities) {
            CITIES.add(obj("id", c[0], "province", c[1], "cityRegionId", c[2], "city", c[3], "destCityId", c[4], "lat", c[5], "lon", c[6]));
            if (!c[4].equals("")) LINES.add(obj("serviceLineId", "L" + c[0] + c[4], "depCityId", c[0], "destCityId", c[4]));
            for (int i = 0; i < names.length; i++)
                POINTS.add(obj("servicePointid", c[0] + "0" + (i + 1), "cityId", c[0], "pointName", c[3] + names[i],
                        "address", c[3] + names[i] + "上客点", "serviceLineId", c[4].equals("") ? "" : "L" + c[0] + c[4],
                        "lat", (double) c[5] + offs[i][0], "lon", (double) c[6] + offs[i][1]));
        }
        // id, moduleId, typeId, serviceName, startFee, startKm, kmFee, minFee
        Object[][] types = {{"11", 1, 1, "拼车", 30.0, 10.0, 0.8, 0.0}, {"21", 2, 1, "经济型", 10.0, 3.0, 2.0, 0.4},
                {"22", 2, 2, "舒适型", 14.0, 3.0, 2.6, 0.5}, {"31", 3, 1, "出租车", 13.0, 3.0, 2.3, 0.5},
                {"41", 4, 1, "商务型", 20.0, 3.0, 3.5, 0.8}};
        for (Object[] t : types)
            CAR_TYPES.add(obj("id", t[0], "moduleId", t[1], "typeId", t[2], "serviceName", t[3], "moduleName", MODULE_NAMES[(int) t[1]],
                    "serviceImg", "", "startFee", t[4], "startKm", t[5], "kmFee", t[6], "minFee", t[7]));
        Object[][] drivers = {{"D1", "王师傅", "京A12345", "白色", "大众", "朗逸", 2}, {"D2", "李师傅", "沪B23456", "黑色", "丰田", "凯美瑞", 2},
                {"D3", "张师傅", "粤A34567", "绿色", "比亚迪", "秦", 3}, {"D4", "刘师傅", "粤B45678", "黑色", "奔驰", "E300", 4},
                {"D5", "陈师傅", "浙A56789", "银色", "别克", "GL8", 1}, {"D6", "杨师傅", "京B67890", "蓝色", "日产", "轩逸", 3}};
        for (Object[] d : drivers)
            DRIVERS.add(obj("driverId", d[0], "driverName", d[1], "phone", "1390000000" + d[0].toString().substring(1), "avatar", "",
                    "gender", "1", "vehicleNo", d[2], "vehicleColor", d[3], "brand", d[4], "model", d[5], "moduleId", d[6],
                    "orderCount", "1" + d[0].toString().substring(1) + "8", "avgServiceScore", 4.8, "cancelRate", 0.01,
                    "easemobId", "driver_" + d[0], "areaNo", "86", "operatorName", "示例出行", "starLevelDes", "五星司机"));
        String[][] settings = {{"lawH5", "h5/law.html"}, {"userPrivacyPolicy", "h5/privacy.html"}, {"invoiceRule", "h5/invoiceRule.html"},
                {"invoiceHelp", "h5/invoiceHelp.html"}, {"contactNumber", "400-000-0000"}};
        for (String[] s : settings) SETTINGS.add(obj("keyStr", s[0], "valueStr", s[1]));
        BANNERS.add(obj("id", "1", "title", "新用户出行优惠", "image", "h5/banner.png", "imgUrl", "h5/banner.png", "url", "h5/notice/N1", "type", 1));
        int[][] charge = {{50, 0}, {100, 5}, {200, 15}, {500, 50}};
        for (int[] c : charge) CHARGE_TYPES.add(obj("chargeMoney", c[0], "presentMoney", c[1]));
        int[][] rules = {{1, 100, 10}, {2, 200, 30}, {3, 500, 100}};
        for (int[] r : rules) DEDUCTION_RULES.add(obj("id", String.valueOf(r[0]), "buyMoney", r[1], "returnMoney", r[2]));
        NOTICES.add(obj("id", "N1", "title", "新用户出行优惠", "content", "新注册用户可领取出行优惠券，下单时自动抵扣。", "coverPlan", "h5/banner.png"));
        NOTICES.add(obj("id", "N2", "title", "安全出行提示", "content", "上车前请核对车牌号，行程中可使用安全中心分享行程。", "coverPlan", "h5/banner.png"));
    }

    private Data() {
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Iterable<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o.deepCopy());
        return a;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int i(JsonObject o, String k) {
        return (int) d(o, k);
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JsonObject find(List<JsonObject> l, String k, String v) {
        for (JsonObject o : l) if (s(o, k).equals(v)) return o;
        return null;
    }

    static JsonObject carType(int module, int type) {
        for (JsonObject t : CAR_TYPES) if (i(t, "moduleId") == module && i(t, "typeId") == type) return t;
        return null;
    }

    /** Straight-line distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Road distance estimate in km (straight line x 1.3, one decimal). */
    static double roadKm(double lat1, double lon1, double lat2, double lon2) {
        return Math.round(meters(lat1, lon1, lat2, lon2) * 1.3 / 100) / 10.0;
    }

    static double estMinutes(double km) {
        return Math.round(km * 2 + 2);
    }

    /** Fare parts for a car type, distance, ride minutes and chargeable-or-not waiting minutes. */
    static JsonObject fees(JsonObject ct, double km, double minutes, double waitMin) {
        double start = d(ct, "startFee"), kmFee = r2(Math.max(0, km - d(ct, "startKm")) * d(ct, "kmFee"));
        double timeFee = r2(minutes * d(ct, "minFee")), longKm = r2(Math.max(0, km - LONG_KM)), longFee = r2(longKm * LONG_FEE_PER_KM);
        double paidWait = Math.max(0, waitMin - FREE_WAIT_MIN), waitFee = r2(paidWait * WAIT_FEE_PER_MIN);
        return obj("startFee", start, "orderFee", kmFee, "orderKm", km, "orderTimeFee", timeFee, "orderTimeMin", String.valueOf((long) minutes),
                "orderWaitFee", waitFee, "orderWaitMin", String.valueOf((long) waitMin), "orderLongFee", longFee, "orderLongKm", longKm,
                "orderNightKmFee", 0.0, "orderNightTimeFee", 0.0, "money", r2(start + kmFee + timeFee + longFee + waitFee));
    }
}
