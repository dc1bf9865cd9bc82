// Stand-in for the app's backend server: HTTP API of /work/shared/api.md with all state in memory (users, SMS codes,
// sessions, orders, wallets, cards, coupons, invoices, messages, contacts, addresses), small H5 pages, the push socket
// (Sockets) and a plain driver-side stand-in that moves orders through their states.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static backend.Data.arr;
import static backend.Data.d;
import static backend.Data.i;
import static backend.Data.obj;
import static backend.Data.r2;
import static backend.Data.s;

public class Backend {
    static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Map<String, String> ALIAS = Map.of(
            "base/bizCommon/bannerList", "home/bannerList", "base/bizCommon/sendSms", "smsRecord/sendSms",
            "base/bizUser/detail", "user/detail", "base/bizUserAddress/address/list", "userUsualAddress/list",
            "base/bizUserCarHailingOrder/cancelOrder", "order/userOrder/cancelOrder", "base/bizUserWallet/detail", "wallet/walletDetail",
            "order/querList", "order/userOrder/querList");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Sockets sockets;
    private final int httpPort, socketPort;
    private final Random rnd = new Random();
    private long seq = 1000;

    private final Map<String, JsonObject> users = new LinkedHashMap<>(), wallets = new HashMap<>(), orders = new LinkedHashMap<>(),
            coupons = new LinkedHashMap<>(), invoices = new LinkedHashMap<>(), purchases = new LinkedHashMap<>(),
            contacts = new LinkedHashMap<>(), addresses = new LinkedHashMap<>(), bankSms = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>(), consumes = new ArrayList<>(), messages = new ArrayList<>(),
            feedback = new ArrayList<>(), smsCodes = new ArrayList<>();
    private final Map<String, String> rechargeTokens = new HashMap<>();
    /** The newest app version offered (base/bizCommon/getAppVersion); code 2001 is the installed one. */
    public final JsonObject appVersion = obj("code", 2001, "forceUpdate", 0, "appPath", "", "version", "1.0.0");
    private final Map<String, List<String>> replacedKeys = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, double[]> positions = new HashMap<>();
    private final Set<String> failing = new HashSet<>();

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static Fail fail(String msg) {
        return new Fail(1, msg);
    }

    private Backend(int httpPort, int socketPort) throws IOException {
        this.httpPort = httpPort;
        this.socketPort = socketPort;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        sockets = new Sockets(this, socketPort);
        http.start();
    }

    public static Backend start(int httpPort, int socketPort) {
        try {
            Backend b = new Backend(httpPort, socketPort);
            log("started: http 127.0.0.1:" + httpPort + ", socket 127.0.0.1:" + socketPort);
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("backend could not start", e);
        }
    }

    public void stop() {
        http.stop(0);
        sockets.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port, port + 1);
        Thread.currentThread().join();
    }

    public int httpPort() {
        return httpPort;
    }

    public int socketPort() {
        return socketPort;
    }

    // ---------------------------------------------------------------- test-facing read/advance methods

    /** Last SMS code issued to this phone number (any areaNo, any codeType), or null. */
    public synchronized String lastSmsCode(String phone) {
        for (int k = smsCodes.size() - 1; k >= 0; k--) if (s(smsCodes.get(k), "phone").equals(phone)) return s(smsCodes.get(k), "code");
        return null;
    }

    /** The next request to this path (as the app posts it) fails as a dropped connection would: HTTP 503, no envelope. */
    public synchronized void failNext(String path) {
        failing.add(path);
    }

    public synchronized JsonObject user(String userId) {
        JsonObject u = users.get(userId);
        return u == null ? null : u.deepCopy();
    }

    public synchronized JsonObject userByPhone(String phone) {
        JsonObject u = Data.find(new ArrayList<>(users.values()), "phone", phone);
        return u == null ? null : u.deepCopy();
    }

    public synchronized JsonObject order(String orderId) {
        JsonObject o = orders.get(orderId);
        return o == null ? null : o.deepCopy();
    }

    public synchronized JsonObject wallet(String userId) {
        JsonObject w = wallets.get(userId);
        return w == null ? null : w.deepCopy();
    }

    public synchronized double balance(String userId) {
        return d(wallets.get(userId), "balanceMoney");
    }

    public synchronized boolean online(String userId) {
        return sockets.online(userId);
    }

    /** This user's invoices, oldest first. */
    public synchronized List<JsonObject> invoices(String userId) {
        return invoices.values().stream().filter(x -> s(x, "userId").equals(userId)).map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    /** This user's feedback, oldest first. */
    public synchronized List<JsonObject> feedback(String userId) {
        return feedback.stream().filter(x -> s(x, "userId").equals(userId)).map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    /** Driver stand-in: moves the order one state on (0/1/2→3→4→5→6→7→8) and pushes it on the socket. */
    public synchronized JsonObject advanceOrder(String orderId) {
        JsonObject o = orders.get(orderId);
        if (o == null) throw fail("订单不存在");
        int st = i(o, "state");
        String t = now();
        double lat = d(o, "depLat"), lon = d(o, "depLon"), meter = 0;
        switch (st) {
            case 0, 1, 2 -> {
                JsonObject drv = s(o, "appointDriverId").isEmpty() ? pickDriver(i(o, "serviceModuleId")) : Data.find(Data.DRIVERS, "driverId", s(o, "appointDriverId"));
                o.addProperty("driverId", s(drv, "driverId"));
                o.add("driverInfo", drv.deepCopy());
                o.addProperty("acceptTime", t);
                lat += 0.01;
            }
            case 3 -> {
                o.addProperty("setOutTime", t);
                lat += 0.005;
            }
            case 4 -> o.addProperty("waitTimeDriver", t);
            case 5 -> o.addProperty("boardTime", t);
            case 6 -> o.addProperty("beginTravelTime", t);
            case 7 -> {
                finishFees(o);
                lat = d(o, "destLat");
                lon = d(o, "destLon");
                meter = d(o, "orderKm") * 1000;
            }
            default -> throw fail("订单当前状态不能推进");
        }
        o.addProperty("state", st < 3 ? 3 : st + 1);
        String uid = s(o, "userId");
        sockets.push(uid, "11", obj("orderId", s(o, "id"), "driverId", s(o, "driverId"), "lat", lat, "lon", lon, "addUpMeter", meter));
        pushState(o, 0);
        log("order " + s(o, "id") + " -> state " + s(o, "state"));
        return o.deepCopy();
    }

    synchronized boolean onHeartbeat(String userId, double lat, double lon) {
        if (!users.containsKey(userId)) return false;
        positions.put(userId, new double[]{lat, lon});
        return true;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("h5/") || path.startsWith("upload/")) {
                staticFile(ex, path, base);
                return;
            }
            synchronized (this) {
                if (failing.remove(path)) {
                    send(ex, 503, "text/plain; charset=utf-8", "unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            JsonObject p = params(ex, body);
            Object data;
            int code = 0;
            String msg = "success";
            try {
                synchronized (this) {
                    data = route(path, p, base, signed(body));
                }
            } catch (Fail f) {
                code = f.code;
                msg = f.getMessage();
                data = null;
            } catch (RuntimeException e) {
                code = 1;
                msg = "服务器错误: " + e;
                data = null;
                e.printStackTrace();
            }
            JsonObject env = obj("code", code, "msg", msg);
            env.add("data", data == null ? (code == 0 ? new JsonObject() : null) : Data.G.toJsonTree(data));
            log(ex.getRequestMethod() + " " + path + " " + p + " -> " + code + " " + msg);
            send(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Query string + form/multipart/JSON body merged into one object; {object, sign} JSON is unwrapped. */
    private JsonObject params(HttpExchange ex, byte[] body) {
        JsonObject p = new JsonObject();
        form(p, ex.getRequestURI().getRawQuery());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (ct.startsWith("multipart/")) multipart(p, ct, body);
        else if (text.startsWith("{")) {
            JsonObject j = JsonParser.parseString(text).getAsJsonObject();
            if (j.has("object") && j.has("sign"))
                j = JsonParser.parseString(new String(Base64.getDecoder().decode(s(j, "object")), StandardCharsets.UTF_8)).getAsJsonObject();
            if (j.has("model") && j.get("model").isJsonObject()) for (var e : j.getAsJsonObject("model").entrySet()) j.add(e.getKey(), e.getValue());
            for (var e : j.entrySet()) p.add(e.getKey(), e.getValue());
        } else form(p, text);
        // client key slips (api.md §1.2)
        JsonObject q = new JsonObject();
        for (var e : p.entrySet()) q.add(e.getKey(), e.getValue());
        if (q.has("moeny") && !q.has("money")) q.add("money", q.get("moeny"));
        if (q.has("")) {
            if (!q.has("id")) q.add("id", q.get(""));
            if (!q.has("payPwd")) q.add("payPwd", q.get(""));
        }
        return q;
    }

    private static void form(JsonObject p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            p.addProperty(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void multipart(JsonObject p, String ct, byte[] body) {
        String boundary = "--" + ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4).replaceFirst("\r\n$", "");
            String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                String fn = head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
                String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : "";
                String key = UUID.randomUUID().toString().replace("-", "") + ext;
                files.put(key, content.getBytes(StandardCharsets.ISO_8859_1));
                p.addProperty("file", key);
            } else p.addProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** The {object, sign} of a signed JSON body (Map.toRequestBody()), or null for any other body. */
    private static JsonObject signed(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) return null;
        JsonObject j = JsonParser.parseString(text).getAsJsonObject();
        return j.has("object") && j.has("sign") ? j : null;
    }

    private Object route(String path, JsonObject p, String base, JsonObject signed) {
        path = ALIAS.getOrDefault(path, path);
        // the app signs with the randomKey of its login: one a later login of this user replaced means a replaced session
        if (signed != null && !path.equals("user/auth") && !path.equals("user/wechatAuth")) {
            String uid = s(p, "userId").isEmpty() ? s(p, "id") : s(p, "userId");
            for (String key : replacedKeys.getOrDefault(uid, List.of()))
                if (md5(s(signed, "object") + key).equals(s(signed, "sign"))) throw new Fail(20, "您的账号在其他设备登录，请重新登录");
        }
        if (path.startsWith("order/userOrder/")) return orderOp(path.substring(16), "", p, base);
        if (path.matches("(ec|sp|tc|sb)/userOrder/.+")) return orderOp(path.substring(13), path.substring(0, 2), p, base);
        if (path.endsWith("shareOrderUrl")) return orderOp("shareOrderUrl", "", p, base);
        switch (path) {
            // ---- login / user / security
            case "user/isRegist":
                return userByPhoneOrNull(s(p, "phone")) != null ? 1 : 0;
            case "smsRecord/sendSms":
                return sendSms(s(p, "phone"), s(p, "areaNo"), s(p, "codeType"));
            case "smsRecord/checkSms":
                checkCode(s(p, "phone"), s(p, "code"));
                return new JsonObject();
            case "user/auth": {
                checkCode(s(p, "phone"), s(p, "code"));
                JsonObject u = userByPhoneOrNull(s(p, "phone"));
                if (u == null) {
                    u = newUser(s(p, "phone"), s(p, "areaNo"));
                    if (!s(p, "nickName").isBlank()) u.addProperty("nickName", s(p, "nickName").trim());
                    if (users.containsKey(s(p, "inviterId"))) u.addProperty("inviterId", s(p, "inviterId"));
                }
                if (!s(p, "openId").isEmpty()) {
                    u.addProperty("openId", s(p, "openId"));
                    u.addProperty("unionId", s(p, "unionId"));
                }
                return login(u);
            }
            case "user/wechatAuth": {
                String oid = s(p, "openId"), unid = s(p, "unionId");
                for (JsonObject u : users.values())
                    if (!oid.isEmpty() && oid.equals(s(u, "openId")) || !unid.isEmpty() && unid.equals(s(u, "unionId"))) return login(u);
                return new JsonObject();
            }
            case "user/detail":
                return pubUser(meById(p));
            case "user/updateBindOpenId": {
                JsonObject u = me(p);
                u.addProperty("openId", s(p, "openId"));
                u.addProperty("unionId", s(p, "unionId"));
                return new JsonObject();
            }
            case "user/queryByPhoneAndIdCard": {
                JsonObject u = userByPhoneOrNull(s(p, "phone"));
                String idc = s(p, "idCard").trim();
                if (u == null || idc.isEmpty() || !b64dec(s(u, "idCard")).toUpperCase().endsWith(idc.toUpperCase()))
                    throw fail("手机号与身份证信息不匹配");
                return s(u, "id");
            }
            case "user/realNameAuth": {
                JsonObject u = meById(p);
                if (s(p, "realName").isBlank() || s(p, "idCard").isBlank()) throw fail("请填写姓名和身份证号");
                u.addProperty("realName", b64(maybeB64(s(p, "realName"))));
                u.addProperty("idCard", b64(maybeB64(s(p, "idCard"))));
                u.addProperty("idCardImgA", s(p, "idCardImgA"));
                u.addProperty("idCardImgB", s(p, "idCardImgB"));
                return new JsonObject();
            }
            case "common/upload":
                if (!p.has("file")) throw fail("没有上传文件");
                return base + "upload/" + s(p, "file");
            case "safeZone/updatePhone": {
                JsonObject u = me(p);
                String np = s(p, "newPhone");
                checkCode(np, s(p, "code"));
                if (userByPhoneOrNull(np) != null) throw fail("该手机号已注册");
                u.addProperty("phone", np);
                if (!s(p, "newAreaNo").isEmpty()) u.addProperty("areaNo", s(p, "newAreaNo"));
                return new JsonObject();
            }
            case "safeZone/openSecretPhone": {
                JsonObject u = me(p);
                int v = i(u, "openSecretPhone") == 1 ? 0 : 1;
                u.addProperty("openSecretPhone", v);
                return v;
            }
            // ---- common / misc
            case "common/cityList":
                return arr(Data.CITIES);
            case "home/getServiceOrderList":
                return orderList(me(p), o -> !List.of(9, 20, 21, 22).contains(i(o, "state")), null);
            case "evaluationComplaint/evaluation": {
                JsonObject o = myOrder(p);
                if (i(o, "state") != 9) throw fail("订单未完成支付，暂不能评价");
                if (i(o, "isEvaluate") == 1) throw fail("该订单已评价");
                o.add("userEvaluation", obj("serviceScore", d(p, "serviceScore"), "detail", s(p, "detail"), "templateContent", s(p, "templateContent")));
                o.addProperty("isEvaluate", 1);
                return new JsonObject();
            }
            case "evaluationComplaint/complaint": {
                JsonObject o = myOrder(p);
                if (i(o, "isComplaint") == 1) throw fail("该订单已投诉");
                o.add("complaint", obj("content", s(p, "content"), "detail", s(p, "detail"), "createTime", now()));
                o.addProperty("isComplaint", 1);
                return new JsonObject();
            }
            case "driver/getDriverByVehicleNo": {
                String no = s(p, "vehicleNo").trim().toUpperCase();
                if (no.isEmpty()) throw fail("请输入车牌号");
                JsonArray a = new JsonArray();
                for (JsonObject dr : Data.DRIVERS)
                    if (s(dr, "vehicleNo").toUpperCase().contains(no))
                        a.add(obj("driverId", s(dr, "driverId"), "vehicleNo", s(dr, "vehicleNo"), "brand", s(dr, "brand"), "model", s(dr, "model")));
                return a;
            }
            case "dev/driver/next":
                return advanceOrder(s(p, "orderId").isEmpty() ? s(p, "id") : s(p, "orderId"));
            // ---- wallet / payment
            case "wallet/home":
                return walletView(meById(p));
            case "wallet/walletDetail": {
                String uid = s(me(p), "id");
                int type = s(p, "type").isEmpty() ? -1 : i(p, "type");
                String from = s(p, "beginTime"), to = s(p, "endTime");
                List<JsonObject> l = records.stream().filter(r -> s(r, "userId").equals(uid) && (type == -1 || i(r, "type") == type)
                        && (from.isEmpty() || s(r, "createTime").compareTo(from) >= 0)
                        && (to.isEmpty() || s(r, "createTime").substring(0, Math.min(to.length(), 19)).compareTo(to) <= 0)).collect(Collectors.toList());
                return page(reversed(l), p);
            }
            case "wallet/orderFinish": {
                String uid = s(me(p), "id");
                return page(reversed(consumes.stream().filter(r -> s(r, "userId").equals(uid)).collect(Collectors.toList())), p);
            }
            case "wallet/balanceWithdraw": {
                JsonObject u = me(p), w = wallets.get(s(u, "id"));
                double m = r2(d(p, "money"));
                if (s(w, "cardNo").isEmpty()) throw fail("请先绑定银行卡");
                if (m <= 0) throw fail("请输入提现金额");
                if (m > d(w, "balanceMoney")) throw new Fail(-1, "余额不足");
                w.addProperty("balanceMoney", r2(d(w, "balanceMoney") - m));
                JsonObject r = record(s(u, "id"), 3, m, 0, "余额提现");
                r.addProperty("applyMoney", m);
                r.addProperty("balance", d(w, "balanceMoney"));
                r.addProperty("auditState", 0);
                r.addProperty("auditMark", "");
                r.addProperty("auditTime", "");
                return new JsonObject();
            }
            case "wallet/bindBank":
                return bindBank(p);
            case "wallet/bindBankSendSmsCode":
            case "user/sendSmsCodeFromIcbc": {
                me(p);
                String mobile = s(p, "mobile").isEmpty() ? s(p, "mobileNo") : s(p, "mobile");
                if (mobile.isEmpty() || s(p, "cardNo").isEmpty()) throw fail("请填写银行卡号和预留手机号");
                sendSms(mobile, "86", "bank");
                String sendNo = "S" + (++seq), corp = "C" + System.currentTimeMillis();
                bankSms.put(sendNo, obj("mobile", mobile, "code", lastSmsCode(mobile), "corpSerNo", corp, "frontImg", s(p, "frontImg"), "backImg", s(p, "backImg")));
                return obj("corpSerNo", corp, "smsSendNo", sendNo, "response", obj("smsSendNo", sendNo));
            }
            case "user/bindWalletLocal": {
                JsonObject u = me(p), w = wallets.get(s(u, "id"));
                JsonObject sms = bankSms.get(s(p, "smsSendNo"));
                if (sms == null || !s(sms, "code").equals(s(p, "sCode")) || !s(sms, "corpSerNo").equals(s(p, "corpSerno"))) throw fail("短信验证码错误");
                if (s(sms, "frontImg").isEmpty() || s(sms, "backImg").isEmpty()) throw fail("请上传身份证照片");
                saveCard(w, p);
                w.addProperty("frontImg", s(sms, "frontImg"));
                w.addProperty("backImg", s(sms, "backImg"));
                w.addProperty("isActive", "1");
                return new JsonObject();
            }
            case "wallet/checkPayPwd": {
                JsonObject w = wallets.get(s(me(p), "id"));
                if (s(w, "payPwd").isEmpty()) throw fail("请先设置支付密码");
                if (!s(w, "payPwd").equals(s(p, "payPwd"))) throw new Fail(2, "支付密码错误");
                return new JsonObject();
            }
            case "safeZone/resetPayPwd": {
                JsonObject u = me(p);
                checkCode(s(p, "phone").isEmpty() ? s(u, "phone") : s(p, "phone"), s(p, "code"));
                if (s(p, "payPwd").isEmpty()) throw fail("请输入支付密码");
                wallets.get(s(u, "id")).addProperty("payPwd", s(p, "payPwd"));
                return new JsonObject();
            }
            case "safeZone/updatePayPwd": {
                JsonObject w = wallets.get(s(me(p), "id"));
                if (!s(w, "payPwd").equals(s(p, "payPwd"))) throw new Fail(2, "原支付密码错误");
                if (s(p, "newPayPwd").isEmpty()) throw fail("请输入新支付密码");
                w.addProperty("payPwd", s(p, "newPayPwd"));
                return new JsonObject();
            }
            case "wallet/chargeTypeList":
                return arr(Data.CHARGE_TYPES);
            case "wallet/rechargeAuth": {
                String t = UUID.randomUUID().toString().replace("-", "");
                rechargeTokens.put(t, s(me(p), "id"));
                return t;
            }
            case "wallet/userWalletcharge": {
                JsonObject u = me(p), w = wallets.get(s(u, "id"));
                if (!s(u, "id").equals(rechargeTokens.remove(s(p, "token")))) throw fail("充值凭证无效，请重试");
                double m = r2(d(p, "chargeMoney"));
                if (m <= 0) throw fail("请输入有效的充值金额");
                double gift = 0;
                for (JsonObject c : Data.CHARGE_TYPES) if (d(c, "chargeMoney") == m) gift = d(c, "presentMoney");
                w.addProperty("balanceMoney", r2(d(w, "balanceMoney") + m));
                w.addProperty("presentMoney", r2(d(w, "presentMoney") + gift));
                record(s(u, "id"), 2, m, 1, gift > 0 ? "余额充值（赠送" + gift + "元）" : "余额充值");
                return walletView(u);
            }
            case "pay/v2/wechatPay": {
                JsonObject t = payable(s(p, "orderNo"));
                String nonce = UUID.randomUUID().toString().replace("-", ""), ts = String.valueOf(System.currentTimeMillis() / 1000);
                String prepay = "wx" + nonce.substring(0, 20);
                // The sign is an uppercased MD5 of prepayId, nonce, timestamp and amount run
                // together, and appId and partnerId are fixed values. WeChat Pay signs the sorted
                // appid, noncestr, package, partnerid, prepayid and timestamp fields with the
                // merchant key, so the WeChat client would not accept these values as a real
                // payment.
                return obj("appId", "wx_dev_app", "partnerId", "dev_partner", "prepayId", prepay, "nonceStr", nonce, "timeStamp", ts,
                        "packageString", "Sign=WXPay", "package", "Sign=WXPay", "sign", md5(prepay + nonce + ts + d(t, "amount")).toUpperCase());
            }
            case "pay/v2/aliPay": {
                JsonObject t = payable(s(p, "orderNo"));
                String biz = obj("out_trade_no", s(p, "orderNo"), "total_amount", String.valueOf(d(t, "amount")), "subject", s(p, "subject")).toString();
                String info = "app_id=dev_app&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + now() + "&biz_content=" + biz;
                // Alipay's app payment string carries a sign_type and an RSA or RSA2 signature
                // over URL-encoded values. This string has no sign_type, leaves its values
                // unencoded and ends with a plain MD5 of itself, so the Alipay SDK would not take
                // it as a real order.
                return obj("orderInfo", info + "&sign=" + md5(info));
            }
            case "invoice/payOrderBalance":
                return payBalance(p);
            // ---- invoice
            case "invoice/apply":
                return applyInvoice(p);
            case "invoice/detail": {
                JsonObject inv = invoices.get(s(p, "id"));
                if (inv == null) for (JsonObject x : invoices.values()) if (s(x, "orderNo").equals(s(p, "orderNo"))) inv = x;
                if (inv == null) throw fail("发票不存在");
                JsonObject r = inv.deepCopy();
                JsonArray list = new JsonArray();
                for (String oid : s(inv, "orderIds").split(",")) if (orders.containsKey(oid)) list.add(orders.get(oid).deepCopy());
                r.add("list", list);
                return r;
            }
            case "invoice/orderList": {
                JsonObject u = me(p);
                return orderList(u, o -> i(o, "state") == 9 && i(o, "isInvoice") == 0, p);
            }
            case "invoice/list": {
                String uid = s(me(p), "id");
                return page(reversed(invoices.values().stream().filter(x -> s(x, "userId").equals(uid)).collect(Collectors.toList())), p);
            }
            case "invoice/postFee":
                return obj("postFee", Data.POST_FEE, "fullMoney", Data.POST_FREE_FROM);
            // ---- coupons / deduction
            case "coupon/list": {
                String uid = s(me(p), "id");
                int st = i(p, "state");
                return page(coupons.values().stream().filter(c -> s(c, "userId").equals(uid) && couponState(c) == st).collect(Collectors.toList()), p);
            }
            case "coupon/delete":
                if (coupons.remove(s(p, "id")) == null) throw fail("优惠券不存在");
                return new JsonObject();
            case "expenseMoney/rule":
                return arr(Data.DEDUCTION_RULES);
            case "expenseMoney/order": {
                JsonObject u = me(p), rule = Data.find(Data.DEDUCTION_RULES, "id", s(p, "expenseMoneyRuleId"));
                if (rule == null) throw fail("请选择购买金额");
                String no = "D" + stamp();
                purchases.put(no, obj("id", no, "orderNo", no, "userId", s(u, "id"), "buyMoney", d(rule, "buyMoney"),
                        "returnMoney", d(rule, "returnMoney"), "state", 0, "createTime", now()));
                return obj("orderNo", no);
            }
            case "expenseMoney/record": {
                String uid = s(me(p), "id");
                return page(reversed(purchases.values().stream().filter(x -> s(x, "userId").equals(uid) && i(x, "state") == 1).collect(Collectors.toList())), p);
            }
            // ---- messages
            case "message/list": {
                String uid = s(me(p), "id");
                return reversed(messages.stream().filter(m -> s(m, "userId").equals(uid)).collect(Collectors.toList()));
            }
            case "message/read": {
                String uid = s(me(p), "id");
                JsonObject m = messages.stream().filter(x -> s(x, "userId").equals(uid) && s(x, "id").equals(s(p, "id"))).findFirst().orElseThrow(() -> fail("消息不存在"));
                m.addProperty("messageIsRead", 1);
                m.addProperty("noticeIsRead", 1);
                return new JsonObject();
            }
            case "message/clear": {
                String uid = s(me(p), "id");
                messages.removeIf(m -> s(m, "userId").equals(uid));
                return new JsonObject();
            }
            case "message/isTip": {
                String uid = s(me(p), "id");
                return (int) messages.stream().filter(m -> s(m, "userId").equals(uid) && i(m, i(m, "isMessage") == 1 ? "messageIsRead" : "noticeIsRead") == 0).count();
            }
            // ---- emergency contacts / usual addresses
            case "userEmergencyContact/list": {
                String uid = s(me(p), "id");
                return contacts.values().stream().filter(c -> s(c, "userId").equals(uid)).map(JsonObject::deepCopy).collect(Collectors.toList());
            }
            case "userEmergencyContact/add":
            case "userEmergencyContact/update": {
                JsonObject u = me(p);
                JsonObject c = path.endsWith("add") ? null : contacts.get(s(p, "id"));
                if (path.endsWith("update") && (c == null || !s(c, "userId").equals(s(u, "id")))) throw fail("联系人不存在");
                if (s(p, "contactName").isBlank() || s(p, "contactPhone").isBlank()) throw fail("请填写联系人姓名和电话");
                if (c == null) {
                    c = obj("id", "C" + (++seq), "userId", s(u, "id"));
                    contacts.put(s(c, "id"), c);
                }
                for (String k : new String[]{"contactName", "contactPhone", "isShareOrder", "vaildMile", "validBeginTime", "validEndTime"})
                    c.addProperty(k, s(p, k));
                return new JsonObject();
            }
            case "userEmergencyContact/delete":
                if (contacts.remove(s(p, "id")) == null) throw fail("联系人不存在");
                return new JsonObject();
            case "userUsualAddress/list": {
                String uid = s(me(p), "id");
                return addresses.values().stream().filter(a -> s(a, "userId").equals(uid)).map(JsonObject::deepCopy).collect(Collectors.toList());
            }
            case "userUsualAddress/updateAddress": {
                JsonObject u = me(p);
                if (s(p, "address").isBlank()) throw fail("请选择地址");
                String tag = s(p, "tagName");
                JsonObject a = addresses.get(s(p, "id"));
                if (a == null) a = addresses.values().stream().filter(x -> s(x, "userId").equals(s(u, "id")) && s(x, "tagName").equals(tag)).findFirst().orElse(null);
                if (a == null) {
                    a = obj("id", "A" + (++seq), "userId", s(u, "id"));
                    addresses.put(s(a, "id"), a);
                }
                for (String k : new String[]{"address", "tagName", "cityId", "cityCode"}) a.addProperty(k, s(p, k));
                a.addProperty("city", s(p, "cityName"));
                a.addProperty("lat", d(p, "lat"));
                a.addProperty("lon", d(p, "lon"));
                a.addProperty("type", tag.equals("家") ? 0 : tag.equals("公司") ? 1 : 2);
                return new JsonObject();
            }
            // ---- settings / banner / version / feedback
            case "more/queryAppSet":
                return arr(Data.SETTINGS);
            case "more/feedback":
                if (s(p, "content").isBlank()) throw fail("请输入反馈内容");
                feedback.add(obj("userId", s(me(p), "id"), "content", s(p, "content"), "userType", s(p, "userType"), "createTime", now()));
                return new JsonObject();
            case "user/inviteRecord": {
                // type 0: users this user invited; 1: users invited by those
                String uid = s(me(p), "id");
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject u : users.values()) {
                    JsonObject parent = users.get(s(u, "inviterId"));
                    if (i(p, "type") == 0 ? s(u, "inviterId").equals(uid) : parent != null && s(parent, "inviterId").equals(uid))
                        l.add(obj("id", s(u, "id"), "nickName", s(u, "nickName"), "phone", s(u, "phone"), "avatar", s(u, "avatar"),
                                "time", s(u, "createTime"), "totalMoney", 0.0, "parentUser", parent == null ? "" : s(parent, "nickName")));
                }
                return page(reversed(l), p);
            }
            case "home/bannerList": {
                JsonArray a = arr(Data.BANNERS);
                for (JsonElement e : a)
                    for (String k : new String[]{"image", "imgUrl", "url"}) e.getAsJsonObject().addProperty(k, base + s(e.getAsJsonObject(), k));
                return a;
            }
            case "base/bizCommon/getAppVersion":
                return appVersion;
            default:
                throw new Fail(1, "接口不存在: " + path);
        }
    }

    // ---------------------------------------------------------------- orders

    private Object orderOp(String op, String mod, JsonObject p, String base) {
        switch (op) {
            case "nearDrivers": {
                double lat = d(p, "lat"), lon = d(p, "lon");
                JsonArray a = new JsonArray();
                // drivers are kept by open city: a cityId not in common/cityList has none
                if (lat == 0 && lon == 0 || Data.find(Data.CITIES, "id", s(p, "cityId")) == null) return a;
                for (int k = 0, n = 3 + rnd.nextInt(4); k < n; k++) {
                    JsonObject dr = Data.DRIVERS.get(k % Data.DRIVERS.size());
                    a.add(obj("driverId", s(dr, "driverId"), "lat", lat + (rnd.nextDouble() - 0.5) * 0.03, "lon", lon + (rnd.nextDouble() - 0.5) * 0.03));
                }
                return a;
            }
            case "callCostList": {
                double km = Data.roadKm(d(p, "depLat"), d(p, "depLon"), d(p, "destLat"), d(p, "destLon")), min = Data.estMinutes(km);
                JsonArray a = new JsonArray();
                for (JsonObject ct : Data.CAR_TYPES) {
                    int m = i(ct, "moduleId");
                    if (!(mod.equals("ec") || mod.isEmpty() ? m == 2 || m == 3 : m == moduleOf(mod))) continue;
                    a.add(obj("id", s(ct, "id"), "moduleId", m, "typeId", i(ct, "typeId"), "serviceName", s(ct, "serviceName"),
                            "serviceImg", "", "cost", d(Data.fees(ct, km, min, 0), "money"), "orderKm", km, "destination", km, "moduleName", s(ct, "moduleName")));
                }
                return a;
            }
            case "comfirmCall":
                return call(mod, p);
            case "getOrderInfo":
                return myOrder(p).deepCopy();
            case "querList": {
                String t = s(p, "type");
                Predicate<JsonObject> f = switch (t) {
                    case "1" -> o -> !List.of(9, 20, 21, 22).contains(i(o, "state"));
                    case "2" -> o -> i(o, "state") == 9;
                    case "3" -> o -> List.of(20, 21, 22).contains(i(o, "state"));
                    default -> o -> true;
                };
                return orderList(me(p), f, p);
            }
            case "imputedCancelMoney": {
                JsonObject o = myOrder(p);
                if (List.of(15, 20, 21, 22).contains(i(o, "state"))) throw fail("订单已取消");
                return cancelFee(o);
            }
            case "cancelOrder":
                return cancel(p);
            case "payOrderBalance":
                return payBalance(p);
            case "checkPayPwd": { // the trade password before a balance payment (ui/PayRequestSubscriber): the order number to pay
                JsonObject w = wallets.get(s(payable(s(p, "orderNo")), "userId"));
                if (s(w, "payPwd").isEmpty()) throw fail("请先设置支付密码");
                if (!s(w, "payPwd").equals(s(p, "payPwd"))) throw fail("支付密码错误");
                return s(p, "orderNo");
            }
            case "getWaitTime": {
                JsonObject o = myOrder(p);
                return Duration.between(LocalDateTime.parse(s(o, "waitTime"), TF), LocalDateTime.now()).getSeconds();
            }
            case "getWaitFee": {
                JsonObject o = myOrder(p);
                if (s(o, "waitTimeDriver").isEmpty()) return 0.0;
                String end = s(o, "boardTime").isEmpty() ? now() : s(o, "boardTime");
                double min = Duration.between(LocalDateTime.parse(s(o, "waitTimeDriver"), TF), LocalDateTime.parse(end, TF)).toMinutes();
                return r2(Math.max(0, min - Data.FREE_WAIT_MIN) * Data.WAIT_FEE_PER_MIN);
            }
            case "getFreeCancelTime":
                return 0;
            case "getSystemSet":
                return obj("freeCancelTime", 0, "cancelFee", Data.CANCEL_FEE, "freeWaitTime", Data.FREE_WAIT_MIN, "waitFeePerMin", Data.WAIT_FEE_PER_MIN);
            case "shareOrderUrl":
                if (!orders.containsKey(s(p, "orderId"))) throw fail("订单不存在");
                return base + "h5/trip/" + s(p, "orderId");
            case "getDepCityPointList":
            case "getDestCityPointList":
            case "hotDestAddress": {
                String city = op.equals("hotDestAddress") ? s(p, "destCityId") : s(p, "cityId");
                double lat = d(p, "lat"), lon = d(p, "lon");
                // a drop-off point carries the line that arrives in its city, a pickup point the one that leaves it
                JsonObject in = Data.find(Data.LINES, "destCityId", city);
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject pt : Data.POINTS)
                    if (s(pt, "cityId").equals(city)) {
                        JsonObject c = pt.deepCopy();
                        if (!op.equals("getDepCityPointList")) c.addProperty("serviceLineId", in == null ? "" : s(in, "serviceLineId"));
                        c.addProperty("distances", lat == 0 ? 0 : r2(Data.meters(lat, lon, d(pt, "lat"), d(pt, "lon")) / 1000));
                        l.add(c);
                    }
                l.sort(Comparator.comparingDouble(c -> d(c, "distances")));
                return l;
            }
            case "getOrderServiceLineId": {
                for (JsonObject l : Data.LINES)
                    if (s(l, "depCityId").equals(s(p, "depCityId")) && s(l, "destCityId").equals(s(p, "destCityId")))
                        return obj("serviceLineId", s(l, "serviceLineId"));
                throw fail("该线路暂未开通");
            }
            case "getDestCityList": {
                String dep = s(p, "depCityId").isEmpty() ? s(p, "cityId") : s(p, "depCityId");
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject line : Data.LINES)
                    if (s(line, "depCityId").equals(dep)) {
                        JsonObject c = Data.find(Data.CITIES, "id", s(line, "destCityId")).deepCopy();
                        c.addProperty("destCityId", s(c, "id"));
                        l.add(c);
                    }
                return l;
            }
            case "getPickUpArea":
            case "getPickUpDestArea": {
                JsonObject c = Data.find(Data.CITIES, "id", s(p, "cityId").isEmpty() ? s(p, "destCityId") : s(p, "cityId"));
                if (c == null) throw fail("城市未开通");
                double la = d(c, "lat"), lo = d(c, "lon"), r = 0.15;
                JsonArray pts = new JsonArray();
                for (double[] o : new double[][]{{-r, -r}, {-r, r}, {r, r}, {r, -r}}) pts.add(obj("lat", la + o[0], "lon", lo + o[1]));
                return obj("latLngs", pts);
            }
            default:
                throw new Fail(1, "接口不存在: " + op);
        }
    }

    private static int moduleOf(String mod) {
        return switch (mod) {
            case "sb" -> 1;
            case "tc" -> 3;
            case "sp" -> 4;
            default -> 2;
        };
    }

    private JsonObject call(String mod, JsonObject p) {
        JsonObject u = me(p);
        String uid = s(u, "id");
        for (JsonObject o : orders.values())
            if (s(o, "userId").equals(uid) && i(o, "state") >= 2 && i(o, "state") <= 7) throw fail("您有进行中的订单，请先完成");
        List<String> mids = new ArrayList<>();
        JsonElement me = p.get("moduleIds");
        if (me != null && me.isJsonPrimitive() && me.getAsString().trim().startsWith("[")) me = JsonParser.parseString(me.getAsString());
        if (me != null && me.isJsonArray()) for (JsonElement e : me.getAsJsonArray()) mids.add(e.getAsString());
        else if (me != null && me.isJsonPrimitive() && !me.getAsString().isEmpty()) mids.add(me.getAsString());
        int module = moduleOf(mod), type = 1;
        if (!mids.isEmpty()) {
            String[] mt = mids.get(0).split(",");
            module = Integer.parseInt(mt[0].trim());
            if (mt.length > 1) type = Integer.parseInt(mt[1].trim());
        }
        JsonObject ct = Data.carType(module, type);
        if (ct == null) throw fail("请选择车型");
        if (d(p, "depLat") == 0 || s(p, "depAddress").isEmpty()) throw fail("请选择出发地");
        if (d(p, "destLat") == 0 || s(p, "destAddress").isEmpty()) throw fail("请选择目的地");
        if (!s(p, "driverId").isEmpty() && Data.find(Data.DRIVERS, "driverId", s(p, "driverId")) == null) throw fail("该司机不存在");
        boolean booking = s(p, "isAppointmentOrder").equals("1");
        if (booking && s(p, "ridingTime").isEmpty()) throw fail("请选择出发时间");
        double km = Data.roadKm(d(p, "depLat"), d(p, "depLon"), d(p, "destLat"), d(p, "destLon"));
        double extra = r2(d(p, "appointmentServiceFee") + d(p, "redPacketFee"));
        double est = r2(d(Data.fees(ct, km, Data.estMinutes(km), 0), "money") + extra);
        double couponMoney = 0;
        String couponId = s(p, "couponId");
        if (!couponId.isEmpty()) {
            JsonObject c = coupons.get(couponId);
            if (c == null || !s(c, "userId").equals(uid) || couponState(c) != 0) throw fail("优惠券不可用");
            if (d(c, "fullMoney") > est) throw fail("未达到优惠券使用条件");
            String ms = s(c, "serviceModuleIds");
            if (!ms.contains("0") && !List.of(ms.split("/")).contains(String.valueOf(module))) throw fail("优惠券不适用于该业务");
            couponMoney = Math.min(d(c, "money"), est);
            c.addProperty("state", 1);
        }
        String id = String.valueOf(++seq), no = (mod.isEmpty() ? "ec" : mod).toUpperCase() + stamp(), t = now();
        JsonObject o = obj("id", id, "orderId", id, "orderNo", no, "userId", uid, "state", booking ? 0 : 2, "createTime", t, "waitTime", t,
                "waitTimeDriver", "", "beginTravelTime", "", "ridingTime", booking ? s(p, "ridingTime") : t.substring(0, 16), "ridingTimeLate", "",
                "ridingNum", s(p, "ridingNum").isEmpty() ? "1" : s(p, "ridingNum"),
                "depAddress", s(p, "depAddress"), "depLat", d(p, "depLat"), "depLon", d(p, "depLon"), "depCityId", s(p, "depCityId"),
                "cityId", s(p, "cityId").isEmpty() ? s(p, "depCityId") : s(p, "cityId"), "cityCode", s(p, "cityCode"),
                "destAddress", s(p, "destAddress"), "destLat", d(p, "destLat"), "destLon", d(p, "destLon"), "destCityId", s(p, "destCityId"),
                "isDepPoint", i(p, "isDepPoint"), "isDestPoint", i(p, "isDestPoint"), "isEvaluate", 0, "isComplaint", 0, "isInvoice", 0,
                "linkman", s(p, "linkman"), "linkphone", s(p, "linkphone"), "mark", s(p, "mark"),
                "secretPhone", i(u, "openSecretPhone") == 1 ? "170" + (10000000 + rnd.nextInt(90000000)) : "",
                "driverId", "", "appointDriverId", s(p, "driverId"), "estimateKm", km, "money", est, "payMoney", r2(est - couponMoney), "payType", 0,
                "discountMoney", 0.0, "couponId", couponId, "couponMoney", couponMoney, "cancelMoney", 0.0,
                "isAppointmentOrder", booking ? 1 : 0, "appointmentServiceFee", d(p, "appointmentServiceFee"), "appointmentServiceKm", 0.0,
                "appointmentServiceFeeDiscount", 10.0, "appointmentServiceDiscountFee", 0.0, "redPacketFee", d(p, "redPacketFee"),
                "serviceName", s(ct, "serviceName"), "serviceLineId", s(p, "serviceLineId"), "serviceTypeId", String.valueOf(type),
                "serviceModuleId", module, "serviceModuleName", s(ct, "moduleName"), "serviceModule", s(ct, "moduleName"), "serviceType", s(ct, "serviceName"),
                "moduleIds", Data.G.toJsonTree(mids), "reason", "", "reasonMark", "", "isAdvanceMoneyOrder", "0", "advancePayMoney", 0.0,
                "refundState", "-1", "refundMoney", 0.0, "activityRecord", null, "driverInfo", null, "userEvaluation", null);
        for (String k : new String[]{"startFee", "orderFee", "orderKm", "orderTimeFee", "orderWaitFee", "orderLongFee", "orderLongKm", "orderNightKmFee", "orderNightTimeFee"})
            o.addProperty(k, 0.0);
        o.addProperty("orderTimeMin", "0");
        o.addProperty("orderWaitMin", "0");
        orders.put(id, o);
        log("new order " + id + " (" + no + ") state " + s(o, "state"));
        boolean hasContact = contacts.values().stream().anyMatch(c -> s(c, "userId").equals(uid));
        return obj("orderId", id, "orderNo", no, "payMoney", d(o, "payMoney"), "isAddEmergencyContact", hasContact ? 1 : 0, "infoOrderNo", no);
    }

    private JsonObject pickDriver(int module) {
        List<JsonObject> l = Data.DRIVERS.stream().filter(x -> i(x, "moduleId") == module).collect(Collectors.toList());
        if (l.isEmpty()) l = Data.DRIVERS;
        return l.get(rnd.nextInt(l.size()));
    }

    private void finishFees(JsonObject o) {
        double km = d(o, "estimateKm"), waitMin = 0;
        if (!s(o, "waitTimeDriver").isEmpty() && !s(o, "boardTime").isEmpty())
            waitMin = Duration.between(LocalDateTime.parse(s(o, "waitTimeDriver"), TF), LocalDateTime.parse(s(o, "boardTime"), TF)).toMinutes();
        JsonObject ct = Data.carType(i(o, "serviceModuleId"), Integer.parseInt(s(o, "serviceTypeId")));
        JsonObject f = Data.fees(ct, km, Data.estMinutes(km), waitMin);
        for (var e : f.entrySet()) o.add(e.getKey(), e.getValue());
        double money = r2(d(f, "money") + d(o, "appointmentServiceFee") + d(o, "redPacketFee"));
        o.addProperty("money", money);
        o.addProperty("payMoney", r2(Math.max(0, money - d(o, "couponMoney") - d(o, "discountMoney"))));
        o.addProperty("finishTime", now());
    }

    private void pushState(JsonObject o, int cancelCode) {
        sockets.push(s(o, "userId"), "12", obj("orderId", s(o, "id"), "orderNo", s(o, "orderNo"), "state", i(o, "state"), "cancelCode", cancelCode));
    }

    private double cancelFee(JsonObject o) {
        int st = i(o, "state");
        return st >= 3 && st <= 6 ? Data.CANCEL_FEE : 0;
    }

    private Object cancel(JsonObject p) {
        JsonObject o = myOrder(p);
        int st = i(o, "state");
        if (List.of(15, 20, 21, 22).contains(st)) throw fail("订单已取消");
        if (st >= 7) throw fail("行程已开始，无法取消");
        double fee = cancelFee(o);
        o.addProperty("reason", s(p, "reason"));
        o.addProperty("reasonMark", s(p, "reasonMark"));
        o.addProperty("cancelTime", now());
        o.addProperty("cancelMoney", fee);
        o.addProperty("state", fee > 0 ? 15 : 20);
        JsonObject c = coupons.get(s(o, "couponId"));
        if (c != null) c.addProperty("state", 0);
        o.addProperty("couponMoney", 0.0);
        message(s(o, "userId"), "订单已取消", "您的订单" + s(o, "orderNo") + "已取消" + (fee > 0 ? "，需支付取消费" + fee + "元" : ""));
        return obj("state", i(o, "state"), "cancelMoney", fee);
    }

    private JsonArray orderList(JsonObject u, Predicate<JsonObject> f, JsonObject pageParams) {
        String uid = s(u, "id");
        List<JsonObject> l = reversed(orders.values().stream().filter(o -> s(o, "userId").equals(uid) && f.test(o)).collect(Collectors.toList()));
        return pageParams == null ? arr(l) : page(l, pageParams);
    }

    private JsonObject myOrder(JsonObject p) {
        JsonObject o = orders.get(s(p, "orderId").isEmpty() ? s(p, "id") : s(p, "orderId"));
        if (o == null) throw fail("订单不存在");
        if (!s(p, "userId").isEmpty() && !s(p, "userId").equals(s(o, "userId"))) throw fail("订单不存在");
        return o;
    }

    // ---------------------------------------------------------------- payment

    /** What a payment orderNo stands for: {kind, ref, amount, userId}. */
    private JsonObject payable(String no) {
        for (JsonObject o : orders.values())
            if (s(o, "orderNo").equals(no)) {
                int st = i(o, "state");
                if (st == 8) return obj("kind", "order", "ref", s(o, "id"), "amount", d(o, "payMoney"), "userId", s(o, "userId"));
                if (st == 15) return obj("kind", "cancel", "ref", s(o, "id"), "amount", d(o, "cancelMoney"), "userId", s(o, "userId"));
                throw fail(st == 9 || st == 20 ? "订单已支付" : "订单当前无需支付");
            }
        for (JsonObject x : invoices.values())
            if (s(x, "orderNo").equals(no)) {
                if (i(x, "state") != 0) throw fail("订单已支付");
                return obj("kind", "invoice", "ref", s(x, "id"), "amount", d(x, "postFee"), "userId", s(x, "userId"));
            }
        JsonObject b = purchases.get(no);
        if (b != null) {
            if (i(b, "state") != 0) throw fail("订单已支付");
            return obj("kind", "deduction", "ref", no, "amount", d(b, "buyMoney"), "userId", s(b, "userId"));
        }
        throw fail("订单不存在");
    }

    private Object payBalance(JsonObject p) {
        JsonObject t = payable(s(p, "orderNo"));
        String uid = s(t, "userId");
        if (!s(p, "userId").isEmpty() && !s(p, "userId").equals(uid)) throw fail("订单不存在");
        JsonObject w = wallets.get(uid);
        if (s(w, "payPwd").isEmpty()) throw fail("请先设置支付密码");
        if (!s(w, "payPwd").equals(s(p, "payPwd"))) throw new Fail(2, "支付密码错误");
        double amount = d(t, "amount"), bal = d(w, "balanceMoney"), gift = d(w, "presentMoney");
        if (bal + gift < amount) throw new Fail(-1, "余额不足");
        double fromBal = Math.min(bal, amount);
        w.addProperty("balanceMoney", r2(bal - fromBal));
        w.addProperty("presentMoney", r2(gift - (amount - fromBal)));
        String ref = s(t, "ref");
        switch (s(t, "kind")) {
            case "order", "cancel" -> {
                JsonObject o = orders.get(ref);
                boolean fare = s(t, "kind").equals("order");
                o.addProperty("state", fare ? 9 : 20);
                o.addProperty("payType", 3);
                o.addProperty("payTime", now());
                record(uid, 1, amount, 0, fare ? "订单支付" : "取消费支付");
                int m = i(o, "serviceModuleId");
                consumes.add(obj("id", "R" + (++seq), "userId", uid, "isIncome", 0, "money", amount, "type", fare ? 1 : 7,
                        "moduleId", m == 2 ? 0 : m == 3 ? 1 : m == 1 ? 2 : 3, "orderId", ref, "createTime", now(), "remark", fare ? "行程费用" : "取消费"));
                message(uid, "支付成功", "订单" + s(o, "orderNo") + "已支付" + amount + "元");
            }
            case "invoice" -> {
                invoices.get(ref).addProperty("state", 1);
                invoices.get(ref).addProperty("stateStr", "开票中");
                record(uid, 12, amount, 0, "发票邮费");
            }
            default -> {
                JsonObject b = purchases.get(ref);
                b.addProperty("state", 1);
                record(uid, 11, amount, 0, "购买抵扣金");
                w.addProperty("presentMoney", r2(d(w, "presentMoney") + d(b, "buyMoney") + d(b, "returnMoney")));
            }
        }
        return "支付成功";
    }

    private JsonObject record(String uid, int type, double money, int income, String remark) {
        JsonObject r = obj("id", "R" + (++seq), "userId", uid, "type", type, "money", money, "isIncome", income, "remark", remark, "createTime", now());
        records.add(r);
        return r;
    }

    private JsonObject walletView(JsonObject u) {
        JsonObject w = wallets.get(s(u, "id")).deepCopy();
        w.addProperty("payPwd", s(w, "payPwd").isEmpty() ? "" : "1");
        // no card yet: the holder is the real-name verified user (BindBankActivity shows these read-only)
        if (s(w, "ownerName").isEmpty()) {
            w.addProperty("ownerName", b64dec(s(u, "realName")));
            w.addProperty("idCard", b64dec(s(u, "idCard")));
        }
        w.addProperty("orderMoney", r2(consumes.stream().filter(c -> s(c, "userId").equals(s(u, "id"))).mapToDouble(c -> d(c, "money")).sum()));
        return w;
    }

    private Object bindBank(JsonObject p) {
        JsonObject u = me(p), w = wallets.get(s(u, "id"));
        if (!p.has("cardNo") && p.has("payPwd")) {
            if (s(p, "payPwd").isEmpty()) throw fail("请输入支付密码");
            w.addProperty("payPwd", s(p, "payPwd"));
            return new JsonObject();
        }
        if (p.has("smsSendNo")) {
            JsonObject sms = bankSms.get(s(p, "smsSendNo"));
            if (sms == null || !s(sms, "code").equals(s(p, "scode")) || !s(sms, "corpSerNo").equals(s(p, "corpSerno"))) throw fail("短信验证码错误");
        }
        saveCard(w, p);
        return new JsonObject();
    }

    private void saveCard(JsonObject w, JsonObject p) {
        String card = maybeB64(s(p, "cardNo")).replace(" ", "");
        if (!card.matches("\\d{12,19}")) throw fail("银行卡号格式错误");
        if (s(p, "ownerName").isBlank()) throw fail("请填写持卡人姓名");
        w.addProperty("cardNo", card);
        w.addProperty("bankName", s(p, "bankName").isEmpty() ? "银行卡" : maybeB64(s(p, "bankName")));
        w.addProperty("ownerName", maybeB64(s(p, "ownerName")));
        w.addProperty("idCard", maybeB64(s(p, "idCard")));
        if (!s(p, "mobileNo").isEmpty()) w.addProperty("mobileNo", s(p, "mobileNo"));
    }

    private Object applyInvoice(JsonObject p) {
        JsonObject u = me(p);
        String uid = s(u, "id"), ids = s(p, "orderIds");
        if (ids.isBlank()) throw fail("请选择开票行程");
        double sum = 0;
        List<JsonObject> l = new ArrayList<>();
        for (String oid : ids.split(",")) {
            JsonObject o = orders.get(oid.trim());
            if (o == null || !s(o, "userId").equals(uid) || i(o, "state") != 9 || i(o, "isInvoice") == 1) throw fail("订单" + oid + "不可开票");
            l.add(o);
            sum += d(o, "payMoney");
        }
        if (s(p, "title").isBlank()) throw fail("请填写发票抬头");
        boolean paper = s(p, "type").equals("1");
        double post = paper && sum < Data.POST_FREE_FROM ? Data.POST_FEE : 0;
        String id = "V" + (++seq), no = "IV" + stamp();
        JsonObject inv = obj("id", id, "orderNo", no, "userId", uid, "orderIds", ids, "invoiceMoney", r2(sum), "postFee", post,
                "state", post > 0 ? 0 : 1, "stateStr", post > 0 ? "待支付" : "开票中", "createTime", now(), "express", "", "postNumber", "");
        for (String k : new String[]{"type", "titleType", "title", "taxNumber", "receiver", "contact", "address", "email", "area", "mark", "contactInfo", "bankInfo", "payType"})
            inv.addProperty(k, s(p, k));
        invoices.put(id, inv);
        for (JsonObject o : l) o.addProperty("isInvoice", 1);
        return obj("orderId", id, "orderNo", no, "postFee", post);
    }

    private int couponState(JsonObject c) {
        if (i(c, "state") != 0) return i(c, "state");
        return s(c, "expiryDate").compareTo(now()) < 0 ? 2 : 0;
    }

    // ---------------------------------------------------------------- users / SMS

    private JsonObject sendSms(String phone, String areaNo, String codeType) {
        if (!phone.matches("\\d{6,15}")) throw fail("手机号格式错误");
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        smsCodes.add(obj("phone", phone, "areaNo", areaNo, "codeType", codeType, "code", code, "expire", LocalDateTime.now().plusMinutes(5).format(TF)));
        log("SMS code for " + areaNo + " " + phone + " (type " + codeType + "): " + code);
        return new JsonObject();
    }

    /** The code must match an unexpired code sent to this phone (codeType is not compared: the client mixes them up). */
    private void checkCode(String phone, String code) {
        String t = now();
        for (JsonObject c : smsCodes)
            if (s(c, "phone").equals(phone) && s(c, "code").equals(code) && s(c, "expire").compareTo(t) >= 0) return;
        throw fail("验证码错误或已过期");
    }

    private JsonObject userByPhoneOrNull(String phone) {
        return phone.isEmpty() ? null : Data.find(new ArrayList<>(users.values()), "phone", phone);
    }

    private JsonObject newUser(String phone, String areaNo) {
        String id = String.valueOf(++seq);
        JsonObject u = obj("id", id, "userId", id, "phone", phone, "areaNo", areaNo.isEmpty() ? "86" : areaNo,
                "nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)), "avatar", "", "easemobId", "user_" + id,
                "easemobPwd", UUID.randomUUID().toString().substring(0, 8), "realName", "", "idCard", "", "openId", "", "unionId", "",
                "openSecretPhone", 1, "createTime", now(), "token", "", "randomKey", "");
        users.put(id, u);
        wallets.put(id, obj("balanceMoney", 0.0, "presentMoney", 0.0, "awardMoney", 0.0, "orderMoney", 0.0, "cardNo", "", "bankName", "",
                "ownerName", "", "idCard", "", "payPwd", "", "isActive", "0"));
        String expiry = LocalDateTime.now().plusDays(30).format(TF);
        for (Object[] c : new Object[][]{{5.0, 0.0, "0"}, {10.0, 30.0, "2/3"}}) {
            String cid = "Q" + (++seq);
            coupons.put(cid, obj("id", cid, "userId", id, "state", 0, "money", c[0], "fullMoney", c[1], "serviceModuleIds", c[2],
                    "createTime", now(), "expiryDate", expiry, "day", 30));
        }
        for (JsonObject n : Data.NOTICES) {
            JsonObject m = n.deepCopy();
            m.addProperty("id", s(n, "id") + "-" + id);
            m.addProperty("userId", id);
            m.addProperty("isMessage", 0);
            m.addProperty("messageIsRead", 0);
            m.addProperty("noticeIsRead", 0);
            m.addProperty("createTime", now());
            messages.add(m);
        }
        message(id, "欢迎注册", "欢迎使用，新人优惠券已放入您的账户。");
        log("new user " + id + " phone " + phone);
        return u;
    }

    private void message(String uid, String title, String content) {
        messages.add(obj("id", "M" + (++seq), "userId", uid, "title", title, "content", content, "createTime", now(), "isMessage", 1,
                "messageIsRead", 0, "noticeIsRead", 0, "coverPlan", ""));
    }

    private JsonObject login(JsonObject u) {
        String id = s(u, "id");
        sockets.kick(id);
        if (!s(u, "randomKey").isEmpty()) replacedKeys.computeIfAbsent(id, k -> new ArrayList<>()).add(s(u, "randomKey"));
        String token = UUID.randomUUID().toString().replace("-", "");
        u.addProperty("token", token);
        u.addProperty("randomKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        JsonObject r = pubUser(u);
        r.addProperty("token", token);
        r.addProperty("randomKey", s(u, "randomKey"));
        r.addProperty("uuid", token);
        r.addProperty("expire", 7 * 24 * 3600);
        r.addProperty("expiration", LocalDateTime.now().plusDays(7).format(TF));
        r.addProperty("userStatus", 1);
        return r;
    }

    private static JsonObject pubUser(JsonObject u) {
        JsonObject r = u.deepCopy();
        r.remove("token");
        r.remove("randomKey");
        return r;
    }

    private JsonObject me(JsonObject p) {
        JsonObject u = users.get(s(p, "userId"));
        if (u == null) throw fail("用户不存在，请重新登录");
        return u;
    }

    /** For the paths that send the user id as "id". */
    private JsonObject meById(JsonObject p) {
        JsonObject u = users.get(s(p, "userId").isEmpty() ? s(p, "id") : s(p, "userId"));
        if (u == null) throw fail("用户不存在，请重新登录");
        return u;
    }

    // ---------------------------------------------------------------- static pages

    private void staticFile(HttpExchange ex, String path, String base) throws IOException {
        if (path.startsWith("upload/")) {
            byte[] b;
            synchronized (this) {
                b = files.get(path.substring(7));
            }
            if (b == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", b);
            return;
        }
        if (path.equals("h5/banner.png")) {
            BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xFF7A1A));
            g.fillRect(0, 0, 600, 300);
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            send(ex, 200, "image/png", o.toByteArray());
            return;
        }
        String title, body;
        synchronized (this) {
            String[] parts = path.split("/");
            String key = parts.length > 2 ? parts[2] : "";
            switch (parts.length > 1 ? parts[1] : "") {
                case "law.html" -> {
                    title = "用户协议";
                    body = "<p>本协议约定您与平台之间关于网约车出行服务的权利义务。使用本服务即表示您同意本协议。</p>";
                }
                case "privacy.html" -> {
                    title = "隐私政策";
                    body = "<p>我们仅在提供出行服务所必需的范围内收集手机号、位置与订单信息，不会向第三方出售您的个人信息。</p>";
                }
                case "invoiceRule.html" -> {
                    title = "开票规则";
                    body = "<p>已支付的行程可申请开票。纸质发票满" + (int) Data.POST_FREE_FROM + "元包邮，不足收取邮费" + (int) Data.POST_FEE + "元。</p>";
                }
                case "invoiceHelp.html" -> {
                    title = "操作指引";
                    body = "<p>选择行程 → 填写发票抬头与收件信息 → 提交申请。</p>";
                }
                case "carRules.html" -> {
                    title = "计价规则";
                    StringBuilder sb = new StringBuilder("<table border=1><tr><th>车型</th><th>起步价</th><th>含里程</th><th>里程费/公里</th><th>时长费/分钟</th></tr>");
                    for (JsonObject c : Data.CAR_TYPES)
                        sb.append("<tr><td>").append(s(c, "moduleName")).append(" ").append(s(c, "serviceName")).append("</td><td>").append(s(c, "startFee"))
                                .append("</td><td>").append(s(c, "startKm")).append("</td><td>").append(s(c, "kmFee")).append("</td><td>").append(s(c, "minFee")).append("</td></tr>");
                    body = sb.append("</table><p>超过").append((int) Data.LONG_KM).append("公里加收远途费").append(Data.LONG_FEE_PER_KM)
                            .append("元/公里；司机到达后免费等待").append((int) Data.FREE_WAIT_MIN).append("分钟。</p>").toString();
                }
                case "notice" -> {
                    JsonObject m = messages.stream().filter(x -> s(x, "id").equals(key) || s(x, "id").startsWith(key + "-")).findFirst()
                            .orElse(Data.find(Data.NOTICES, "id", key));
                    if (m == null) {
                        send(ex, 404, "text/plain", new byte[0]);
                        return;
                    }
                    title = s(m, "title");
                    body = "<p>" + esc(s(m, "content")) + "</p>";
                }
                case "trip" -> {
                    JsonObject o = orders.get(key);
                    if (o == null) {
                        send(ex, 404, "text/plain", new byte[0]);
                        return;
                    }
                    JsonObject dr = o.get("driverInfo").isJsonObject() ? o.getAsJsonObject("driverInfo") : null;
                    title = "行程分享";
                    body = "<p>出发：" + esc(s(o, "depAddress")) + "</p><p>目的地：" + esc(s(o, "destAddress")) + "</p><p>状态：" + s(o, "state") + "</p>"
                            + (dr == null ? "" : "<p>车辆：" + esc(s(dr, "vehicleColor") + " " + s(dr, "brand") + s(dr, "model") + " " + s(dr, "vehicleNo")) + "</p>");
                }
                case "invite" -> {
                    title = "邀请好友";
                    body = "<p>好友邀请您一起出行，注册即得新人优惠券。</p><p>邀请码：" + esc(key) + "</p>";
                }
                default -> {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonArray page(List<JsonObject> l, JsonObject p) {
        int size = i(p, "size") > 0 ? i(p, "size") : 20, cur = Math.max(1, i(p, "current"));
        return arr(l.subList(Math.min(l.size(), (cur - 1) * size), Math.min(l.size(), cur * size)));
    }

    private static <T> List<T> reversed(List<T> l) {
        List<T> r = new ArrayList<>(l);
        java.util.Collections.reverse(r);
        return r;
    }

    private static String now() {
        return LocalDateTime.now().format(TF);
    }

    private String stamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++seq);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64dec(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Decodes a field some screens send Base64-encoded; plain values (digits, CJK, invalid Base64) come back unchanged. */
    private static String maybeB64(String s) {
        if (s.isEmpty() || s.matches("[0-9Xx]+") || !s.matches("[A-Za-z0-9+/]+={0,2}") || s.length() % 4 != 0) return s;
        try {
            String r = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(s))).toString();
            return r.codePoints().allMatch(c -> c >= 0x20 && c != 0x7f && !Character.isISOControl(c)) ? r : s;
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return s;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String s) {
        System.out.println("[backend] " + s);
    }
}
