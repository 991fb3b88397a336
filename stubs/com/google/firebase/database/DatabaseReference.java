// Stand-in for a Firebase Realtime Database reference: a single-value read is GET <database URL>/<path>.json,
// made off the main thread, with the listener called back on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DatabaseReference {
    private final String databaseUrl;
    private final String path;

    DatabaseReference(String databaseUrl, String path) {
        this.databaseUrl = databaseUrl;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(databaseUrl, path + "/" + name);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(databaseUrl + path + ".json").openStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                Object value = new JSONTokener(body.toString("UTF-8")).nextValue();
                DataSnapshot snapshot = new DataSnapshot(value == JSONObject.NULL ? null : value);
                mainThread.post(() -> listener.onDataChange(snapshot));
            } catch (Exception e) {
                // Any read or parse failure reports onCancelled at once in this stub, unlike
                // Firebase, which keeps waiting for a connection when offline.
                mainThread.post(() -> listener.onCancelled(new DatabaseError()));
            }
        }).start();
    }
}
