/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

/** Receives the whole data at a location or query, once on attach and again after each change. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
