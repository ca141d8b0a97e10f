// Stand-in for Firebase Realtime Database (com.google.firebase.database), written from its callers:
// one in-memory JSON tree per process; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Firebase, the whole tree lives in memory for this process only, with no server, sync or
 * persistence, and no listener ever gets onChildMoved or onCancelled. Writing an object reads
 * every declared instance field, private ones included, where Firebase goes through public fields
 * and getters.
 */
public class FirebaseDatabase {
    private static volatile FirebaseDatabase instance = new FirebaseDatabase();

    /** Firebase key order: integer keys first (numerically), then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, listener}
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() { return instance; }

    /** For tests: drops the tree and every listener without calling them. */
    public static synchronized void reset() { instance = new FirebaseDatabase(); }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }

    public DatabaseReference getReference(String path) { return getReference().child(path); }

    private static Long asInt(String k) {
        return k.matches("-?[0-9]{1,10}") && Math.abs(Long.parseLong(k)) <= Integer.MAX_VALUE ? Long.parseLong(k) : null;
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(checkKey(s));
        return out;
    }

    static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*"))
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        return key;
    }

    static Object get(Object node, List<String> segs) {
        for (String s : segs) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEYS);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = set(copy.get(segs.get(i)), segs, i + 1, value);
        if (child == null) copy.remove(segs.get(i)); else copy.put(segs.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Applies {relative path -> value} under path in one step and notifies the changed listeners. */
    synchronized void write(String path, Map<String, Object> updates) {
        Object old = root, next = root;
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            List<String> segs = segments(path + "/" + e.getKey());
            next = set(next, segs, 0, normalize(e.getValue()));
        }
        root = next;
        for (Object[] l : new ArrayList<>(listeners)) notify(l, old, next, false);
    }

    synchronized void listen(String path, Object listener) {
        Object[] registration = {path, listener};
        listeners.add(registration);
        notify(registration, null, root, true);
    }

    /** A removed registration is called no more, not even for changes made before. */
    synchronized void unlisten(String path, Object listener) {
        listeners.removeIf(l -> l[0].equals(path) && l[1] == listener);
    }

    private synchronized boolean listening(Object[] registration) {
        return listeners.contains(registration);
    }

    private void notify(Object[] registration, Object oldRoot, Object newRoot, boolean initial) {
        String path = (String) registration[0];
        Object listener = registration[1];
        List<String> segs = segments(path);
        Object before = get(oldRoot, segs), after = get(newRoot, segs);
        String key = segs.isEmpty() ? null : segs.get(segs.size() - 1);
        if (listener instanceof ValueEventListener) {
            if (!initial && eq(before, after)) return;
            post(registration, () -> ((ValueEventListener) listener).onDataChange(new DataSnapshot(key, after)));
            return;
        }
        ChildEventListener l = (ChildEventListener) listener;
        TreeMap<String, Object> was = children(before), now = children(after);
        for (Map.Entry<String, Object> e : was.entrySet())
            if (!now.containsKey(e.getKey())) post(registration, () -> l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String prev = now.lowerKey(e.getKey());
            if (!was.containsKey(e.getKey())) post(registration, () -> l.onChildAdded(s, prev));
            else if (!eq(was.get(e.getKey()), e.getValue())) post(registration, () -> l.onChildChanged(s, prev));
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        return m;
    }

    private static boolean eq(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    private void post(Object[] registration, Runnable r) {
        main.post(() -> { if (instance == this && listening(registration)) r.run(); });
    }

    /** Turns a written value into the tree's form: TreeMap / String / Long / Double / Boolean, or null when empty. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(checkKey(String.valueOf(e.getKey())), c);
            }
        } else {
            try {
                for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass())
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                        f.setAccessible(true);
                        Object n = normalize(f.get(v));
                        if (n != null) m.put(checkKey(f.getName()), n);
                    }
            } catch (IllegalAccessException e) {
                throw new DatabaseException(e.toString());
            }
        }
        return m.isEmpty() ? null : m;
    }
}
