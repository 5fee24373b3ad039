// Stand-in for the Realtime Database server: one JSON tree in memory for the app and the backend.
// read/update/reset are its server side: synchronous, from any thread; hold DatabaseServer.class
// to make several calls one step. Listeners hear of each write on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class DatabaseServer {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;
    private static long lastPushTime;
    private static int pushCount;

    private DatabaseServer() {
    }

    private static class Registration {
        final String path;
        final ValueEventListener listener;
        Object last;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /** The value at path: HashMap, ArrayList (keys 0..n-1), Long, Double, String, Boolean or null. A copy. */
    public static synchronized Object read(String path) {
        Object node = root;
        for (String key : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return export(node);
    }

    /** Multi-path write, all or nothing: each key is a path from the root, a null value deletes. */
    public static synchronized void update(Map<String, ?> values) {
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) nodes.put(e.getKey(), normalize(e.getValue()));
        for (Map.Entry<String, Object> e : nodes.entrySet()) root = put(root, split(e.getKey()), 0, e.getValue());
        notifyListeners();
    }

    /** Replaces the whole tree with the given JSON object, as a fresh server: earlier listeners are dropped. */
    public static synchronized void reset(String json) {
        try {
            root = normalize(new JSONObject(json));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        registrations.clear();
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys.toArray(new String[0]);
    }

    /** A unique key that sorts by creation time: 8 time chars, 4 counter chars, 8 random chars. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        // A per-millisecond counter fills four of the twelve chars after the time, unlike real
        // push IDs, whose twelve chars are random and are incremented for keys made in the same
        // millisecond.
        for (int i = 3; i >= 0; i--) key.append(PUSH_CHARS.charAt((pushCount >>> (6 * i)) & 63));
        for (int i = 0; i < 8; i++) key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        return key.toString();
    }

    static synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        registration.last = read(path);
        if (!once) registrations.add(registration);
        deliver(registration, registration.last, once);
    }

    static synchronized void unlisten(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.path.equals(path) && registration.listener == listener) it.remove();
        }
    }

    static void transact(final String path, final Transaction.Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = null;
                boolean committed = false;
                Object value;
                synchronized (DatabaseServer.class) {
                    MutableData data = new MutableData(read(path));
                    try {
                        // doTransaction runs once with the stored value, unlike the real client,
                        // which may call it first with a cached or null value and again when the
                        // server's value differs.
                        Transaction.Result result = handler.doTransaction(data);
                        if (result.success) {
                            HashMap<String, Object> write = new HashMap<>();
                            write.put(path, result.data.getValue());
                            update(write);
                            committed = true;
                        }
                    } catch (RuntimeException e) {
                        error = new DatabaseError(e.toString());
                    }
                    value = read(path);
                }
                handler.onComplete(error, committed, new DataSnapshot(key(path), value));
            }
        });
    }

    static String key(String path) {
        String[] keys = split(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void deliver(final Registration registration, final Object value, final boolean once) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (DatabaseServer.class) {
                    if (!once && !registrations.contains(registration)) return;
                }
                // A single read gets the value of when it runs, with the writes made since it was asked.
                registration.listener.onDataChange(new DataSnapshot(key(registration.path), once ? read(registration.path) : value));
            }
        });
    }

    private static void notifyListeners() {
        for (Registration registration : registrations) {
            Object value = read(registration.path);
            if (!Objects.equals(value, registration.last)) {
                registration.last = value;
                deliver(registration, value, false);
            }
        }
    }

    /** Sets value at keys[i..] below node; empty objects vanish, as in the real database. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Turns a written value into a stored node: objects and lists become maps, numbers Long or Double. */
    private static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Map && "timestamp".equals(((Map<?, ?>) value).get(".sv"))) return System.currentTimeMillis();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, object.opt(key));
            }
            value = map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).opt(i));
            value = list;
        }
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < ((List<?>) value).size(); i++) map.put(String.valueOf(i), ((List<?>) value).get(i));
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Long || value instanceof Double || value instanceof String || value instanceof Boolean) return value;
        // Throws for any other class, unlike the Realtime Database client, which writes a plain
        // Java object as a map of its public fields and getters.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** A copy of a stored node as the client reads it. */
    private static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < map.size() && map.containsKey(String.valueOf(i)); i++) list.add(export(map.get(String.valueOf(i))));
        // Only a dense run of keys 0..n-1 reads as a list, unlike the Realtime Database, which
        // also returns a list with null holes when more than half of the indices up to the largest
        // key are used.
        if (list.size() == map.size()) return list;
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) copy.put((String) e.getKey(), export(e.getValue()));
        return copy;
    }
}
