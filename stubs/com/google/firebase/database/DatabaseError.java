/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

/** An error passed to onCancelled. This stand-in never raises one itself. */
public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("Unknown error: " + e.getMessage());
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        return new DatabaseError(reason != null ? reason : status);
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
