/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The stored data: a tree of Maps (sorted by key) whose leaves are String, Long, Double or Boolean.
 * A tree is never changed in place; set returns a new tree, so a snapshot can keep the old one.
 * Empty maps and nulls are not stored.
 */
final class Tree {

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,8})");

    /** Keys that look like integers come first, by number; then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        boolean na = INT_KEY.matcher(a).matches(), nb = INT_KEY.matcher(b).matches();
        if (na && nb) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        return na != nb ? (na ? -1 : 1) : a.compareTo(b);
    };

    private Tree() {
    }

    static Object get(Object node, String path) {
        for (String s : path.split("/")) {
            if (!s.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    static Object set(Object node, String path, Object value) {
        return set(node, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = set(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** A copy for callers: maps become HashMaps, or Lists when their keys are exactly 0..n-1. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean list = true;
        for (Object k : map.keySet()) {
            list &= ((String) k).matches("0|[1-9][0-9]{0,8}") && Integer.parseInt((String) k) < map.size();
        }
        if (list) {
            Object[] items = new Object[map.size()];
            for (Map.Entry<?, ?> e : map.entrySet()) items[Integer.parseInt((String) e.getKey())] = plain(e.getValue());
            return new ArrayList<>(Arrays.asList(items));
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) copy.put((String) e.getKey(), plain(e.getValue()));
        return copy;
    }
}
