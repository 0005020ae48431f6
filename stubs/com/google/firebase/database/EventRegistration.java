/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One listener on one query. After each change it works out what the listener has not yet heard
 * and posts those events to the main thread; none are delivered once it is removed.
 */
final class EventRegistration {

    final Object listener;
    final boolean isValueListener;
    private final Query query;
    private boolean started;
    private Object node;
    private Object last;
    volatile boolean active = true;

    EventRegistration(Query query, Object listener, boolean isValueListener) {
        this.query = query;
        this.listener = listener;
        this.isValueListener = isValueListener;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Called (with the database locked) on attach and after every write. */
    @SuppressWarnings("unchecked")
    void update(Object root) {
        Object now = Tree.get(root, query.path);
        if (started && now == node) return;
        node = now;
        List<Runnable> events = new ArrayList<>();
        if (isValueListener) {
            Object view = query.view(now);
            if (!started || !Objects.equals(view, last)) {
                DataSnapshot s = new DataSnapshot(query.getRef(), view);
                events.add(() -> ((ValueEventListener) listener).onDataChange(s));
            }
            last = view;
        } else {
            Map<String, Object> view = query.children(now);
            childEvents(started ? (Map<String, Object>) last : Collections.emptyMap(), view, events);
            last = view;
        }
        started = true;
        if (!events.isEmpty()) {
            post(() -> {
                for (Runnable e : events) if (active) e.run();
            });
        }
    }

    /**
     * Removed children first, then the new order from the top: each child is added, moved or
     * changed so that a list kept by the listener ends up in the same order as the query.
     */
    private void childEvents(Map<String, Object> before, Map<String, Object> after, List<Runnable> events) {
        ChildEventListener l = (ChildEventListener) listener;
        List<String> order = new ArrayList<>(before.keySet());
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = snapshot(e);
                order.remove(e.getKey());
                events.add(() -> l.onChildRemoved(s));
            }
        }
        String previous = null;
        int i = 0;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String key = e.getKey(), p = previous;
            DataSnapshot s = snapshot(e);
            if (!before.containsKey(key)) {
                order.add(i, key);
                events.add(() -> l.onChildAdded(s, p));
            } else {
                if (!e.getValue().equals(before.get(key))) events.add(() -> l.onChildChanged(s, p));
                if (!order.get(i).equals(key)) {
                    order.remove(key);
                    order.add(i, key);
                    events.add(() -> l.onChildMoved(s, p));
                }
            }
            previous = key;
            i++;
        }
    }

    private DataSnapshot snapshot(Map.Entry<String, Object> e) {
        return new DataSnapshot(query.getRef().child(e.getKey()), e.getValue());
    }
}
