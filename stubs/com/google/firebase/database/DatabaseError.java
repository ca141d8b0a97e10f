// Stand-in for Firebase Realtime Database (com.google.firebase.database), written from its callers.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
