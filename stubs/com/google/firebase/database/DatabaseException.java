/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

/** Thrown for a misuse of the database or a value that cannot be converted. */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
