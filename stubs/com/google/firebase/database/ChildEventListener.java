/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

/**
 * Receives the children of a location or query one by one. previousChildName is the key of the
 * child just before this one in the query's order, or null when it is the first.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
