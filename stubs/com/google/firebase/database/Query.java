/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location with an order, a range and a limit. Each method returns a new Query; children are
 * ordered by key unless orderByChild is given, and ties are broken by key.
 */
public class Query {

    final FirebaseDatabase db;
    final String path;
    private String orderBy;
    private boolean hasStart, hasEnd;
    private Object startValue, endValue;
    private String startKey;
    private int limit;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query(Query q) {
        this(q.db, q.path);
        orderBy = q.orderBy;
        hasStart = q.hasStart;
        hasEnd = q.hasEnd;
        startValue = q.startValue;
        endValue = q.endValue;
        startKey = q.startKey;
        limit = q.limit;
    }

    public Query orderByChild(String path) {
        Query q = new Query(this);
        q.orderBy = path;
        return q;
    }

    public Query startAt(double value) {
        return startAt(value, null);
    }

    public Query startAt(String value, String key) {
        return startAt((Object) value, key);
    }

    private Query startAt(Object value, String key) {
        Query q = new Query(this);
        q.hasStart = true;
        q.startValue = value;
        q.startKey = key;
        return q;
    }

    public Query endAt(double value) {
        return endAt((Object) value);
    }

    private Query endAt(Object value) {
        Query q = new Query(this);
        q.hasEnd = true;
        q.endValue = value;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value, null).endAt(value);
    }

    public Query limitToFirst(int limit) {
        Query q = new Query(this);
        q.limit = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addRegistration(new EventRegistration(this, listener, true));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addRegistration(new EventRegistration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        EventRegistration.post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeRegistrations(listener, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeRegistrations(listener, false);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    private DataSnapshot snapshot() {
        return new DataSnapshot(getRef(), view(Tree.get(db.root(), path)));
    }

    /** What a value listener sees, given the node at this path: all of it, or the chosen children. */
    Object view(Object node) {
        if (orderBy == null && !hasStart && !hasEnd && limit == 0) return node;
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** The children this query shows, in its order. */
    @SuppressWarnings("unchecked")
    Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) list.addAll(((Map<String, Object>) node).entrySet());
        list.sort((a, b) -> {
            int c = orderBy == null ? 0 : Tree.compare(orderValue(a), orderValue(b));
            return c != 0 ? c : Tree.KEYS.compare(a.getKey(), b.getKey());
        });
        list.removeIf(e -> hasStart && compareTo(e, startValue, startKey) < 0 || hasEnd && compareTo(e, endValue, null) > 0);
        if (limit > 0 && list.size() > limit) list = list.subList(0, limit);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) result.put(e.getKey(), e.getValue());
        return result;
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        return orderBy == null ? null : Tree.get(e.getValue(), orderBy);
    }

    /** Compares a child with a range bound (value, then key when the bound names one). */
    private int compareTo(Map.Entry<String, Object> e, Object value, String key) {
        int c = Tree.compare(orderValue(e), value);
        return c != 0 || key == null ? c : Tree.KEYS.compare(e.getKey(), key);
    }
}
