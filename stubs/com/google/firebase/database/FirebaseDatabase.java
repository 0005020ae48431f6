/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The one database of this process: a tree of data and the listeners attached to it. */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final List<EventRegistration> registrations = new ArrayList<>();
    private Object root;
    private boolean used;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Data is kept in memory either way; as in Firebase, this must come before any other use. */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(this, "");
    }

    synchronized Object root() {
        return root;
    }

    /** Sets each path to its value (a stored tree, or null to remove), then tells the listeners. */
    synchronized Task<Void> write(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) root = Tree.set(root, e.getKey(), e.getValue());
        for (EventRegistration r : registrations) r.update(root);
        return Tasks.forResult(null);
    }

    synchronized void addRegistration(EventRegistration r) {
        registrations.add(r);
        r.update(root);
    }

    synchronized void removeRegistrations(Object listener, boolean isValueListener) {
        for (Iterator<EventRegistration> it = registrations.iterator(); it.hasNext(); ) {
            EventRegistration r = it.next();
            if (r.listener == listener && r.isValueListener == isValueListener) {
                r.active = false;
                it.remove();
            }
        }
    }
}
