// Stands in for the app's Cloud Functions and Dynamic Links (servers that message drivers' phones
// and send SMS): HTTP on 127.0.0.1 inside the app's process, working on the in-memory database.
package backend;

import android.util.Log;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.util.GeoUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.database.ServerValue;
import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Backend {
    private static final String TAG = "Backend";
    private static final String SEARCHING = "SEARCHING_ON_DRIVERS";
    private static final String SHORT_LINK_PREFIX = "https://links.example/";
    /** Seed driver 101's picture in the storage stand-in (the app's bucket). */
    private static final String DRIVER_PICTURE = "gs://example-project.appspot.com/drivers/101/profilePic";
    private static final Random random = new SecureRandom();
    /** The SMS outbox: the last code sent to each phone (without "+"). */
    private static final Map<String, String> outbox = new ConcurrentHashMap<>();
    private static final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private static HttpServer server;

    private Backend() {
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Starts the server once; every call reseeds the database and storage, empties the SMS outbox and
     * publishes the base URL as remote config cloudFunctionsURL. Returns "http://127.0.0.1:PORT".
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            }));
            server.start();
        }
        DatabaseServer.reset(text(Backend.class.getResourceAsStream("seed-database.json")));
        FirebaseStorage.reset(Collections.singletonMap(DRIVER_PICTURE, bytes(Backend.class.getResourceAsStream("driver-101.png"))));
        outbox.clear();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        RemoteConfigServer.set("cloudFunctionsURL", url);
        return url;
    }

    /** The last verification code sent by SMS to phoneNumber, or null. */
    public static String lastCode(String phoneNumber) {
        return outbox.get(phoneNumber.replace("+", ""));
    }

    /** The link that a short link from /shortLinks stands for, or null. */
    public static String longLink(String shortLink) {
        return shortLinks.get(shortLink.substring(shortLink.lastIndexOf('/') + 1));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String body = text(exchange.getRequestBody()).trim();
            reply = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Failure e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "request failed", e);
            status = 500;
            reply = error(e.toString());
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String route(String path, Map<String, String> query, JSONObject body) throws Exception {
        switch (path) {
            case "/sendVerificationCodeToPhoneNumberWithRole": {
                String phone = query.get("phoneNumber").replace("+", "");
                String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                outbox.put(phone, code);
                Log.i(TAG, "SMS to +" + phone + ": your verification code is " + code);
                return new JSONObject().put("message", "Verification code sent").toString();
            }
            case "/loginWithPhoneNumberAndCodeAndRole": {
                String phone = query.get("phoneNumber").replace("+", "");
                String code = query.get("code");
                if (code == null || !code.equals(outbox.get(phone))) throw new Failure(401, "Wrong verification code");
                return new JSONObject().put("token", FirebaseAuth.createCustomToken(phone)).toString();
            }
            case "/addPromotionToOrder": {
                uid(body);
                Object coupons = DatabaseServer.read("v2/promotions/coupons");
                Object coupon = coupons instanceof Map ? ((Map<?, ?>) coupons).get(body.optString("couponCode")) : null;
                if (!(coupon instanceof Map)) throw new Failure(404, "Unknown coupon");
                DatabaseServer.update(singleton("v2/orders/" + required(body, "orderID") + "/promotion", coupon));
                return new JSONObject((Map<?, ?>) coupon).toString();
            }
            case "/addReferredByPromotionToClient": {
                String referredBy = required(body, "referredByID");
                DatabaseServer.update(singleton("v2/users/clients/" + uid(body) + "/referredBy", referredBy));
                return new JSONObject().put("referredBy", referredBy).toString();
            }
            case "/deliverOrder":
                return JSONObject.quote(deliverOrder(uid(body), required(body, "orderID"), body.getJSONObject("pickupLocation")));
            case "/shortLinks": {
                JSONObject info = body.optJSONObject("dynamicLinkInfo");
                String link = info == null ? "" : info.optString("link");
                // Only dynamicLinkInfo.link is read, so a request carrying longDynamicLink instead
                // gets a 400 here, while the Firebase Dynamic Links REST service accepts either
                // form.
                if (link.isEmpty()) throw new Failure(400, "dynamicLinkInfo.link is required");
                String code = Long.toString(link.hashCode() & 0xffffffffL, 36);
                shortLinks.put(code, link);
                // The short link always starts with SHORT_LINK_PREFIX and the reply holds only
                // shortLink, while the Firebase Dynamic Links REST service builds it on the
                // request's domainUriPrefix and also returns previewLink.
                return new JSONObject().put("shortLink", SHORT_LINK_PREFIX + code).toString();
            }
            default:
                throw new Failure(404, "No route " + path);
        }
    }

    /**
     * Sets the order searching, then every 200 ms until the request time-out: ends when the order
     * left that status (a client cancel), else gives it to the nearest available driver in range.
     */
    private static String deliverOrder(String uid, String orderID, JSONObject pickupJson) throws Exception {
        String order = "v2/orders/" + orderID + "/";
        Map<String, Object> searching = singleton(order + "status", SEARCHING);
        searching.put("v2/reports/clients/runningOrders/" + uid + "/" + orderID, ServerValue.TIMESTAMP);
        DatabaseServer.update(searching);
        GeoLocation pickup = new GeoLocation(pickupJson.getDouble("Lat"), pickupJson.getDouble("Long"));
        double radiusMeters = Double.parseDouble(RemoteConfigServer.get("searchForDriversRadiusInKMs")) * 1000;
        long rounds = Math.round(Double.parseDouble(RemoteConfigServer.get("requestTimeoutInSeconds")) * 5);
        for (long round = 0; ; round++) {
            synchronized (DatabaseServer.class) {
                Object status = DatabaseServer.read(order + "status");
                if (!SEARCHING.equals(status)) return String.valueOf(status);
                String driver = nearestDriver(pickup, radiusMeters);
                Map<String, Object> write = new HashMap<>();
                if (driver != null) {
                    write.put(order + "driverID", Long.parseLong(driver));
                    write.put(order + "status", "PICKING_UP");
                    write.put(order + "acceptedAt", ServerValue.TIMESTAMP);
                    write.put("v2/dispatch/driversRunningOrder/" + driver, orderID);
                    write.put("v2/dispatch/availableDriversCurrentLocation/" + driver, null);
                } else if (round >= rounds) {
                    write.put(order + "status", "NO_DRIVERS_AVAILABLE");
                    write.put(order + "isRunning", false);
                }
                if (!write.isEmpty()) {
                    DatabaseServer.update(write);
                    return (String) write.get(order + "status");
                }
            }
            Thread.sleep(200);
        }
    }

    private static String nearestDriver(GeoLocation pickup, double radiusMeters) {
        Object drivers = DatabaseServer.read("v2/dispatch/availableDriversCurrentLocation");
        if (!(drivers instanceof Map)) return null;
        String nearest = null;
        double nearestDistance = radiusMeters;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) drivers).entrySet()) {
            List<?> l = (List<?>) ((Map<?, ?>) e.getValue()).get("l");
            double distance = GeoUtils.distance(pickup, new GeoLocation(((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue()));
            if (distance <= nearestDistance) {
                nearest = (String) e.getKey();
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** The client that the body's clientToken names. */
    private static String uid(JSONObject body) throws Failure {
        String uid = FirebaseAuth.verifyIdToken(body.optString("clientToken", null));
        if (uid == null) throw new Failure(401, "Invalid client token");
        return uid;
    }

    private static String required(JSONObject body, String key) throws Failure {
        String value = body.optString(key);
        if (value.isEmpty()) throw new Failure(400, key + " is required");
        return value;
    }

    private static Map<String, Object> singleton(String path, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(path, value);
        return map;
    }

    /** Query parameters, URL-decoded. */
    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String error(String message) {
        return "{\"error\": " + JSONObject.quote(message) + "}";
    }

    private static byte[] bytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String text(InputStream in) {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }
}
