// Stand-in for the Firebase Realtime Database client, whose server can't be had here. It reads from
// a server in the realtime database's REST form at the URL of the system property
// firebase.database.url, which runs and tests point at the loopback server of stubs/server.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("firebase.database.url", "http://localhost:8765"), "");
    }
}
