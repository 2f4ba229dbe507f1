// Stand-in for Firebase Realtime Database (not served here): only what the app calls.
// A listener gets the node's current value on the main thread, and again after every setValue,
// until it is removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listenersOf(path).add(listener);
            deliver(listener, database.values.get(path));
        }
        return listener;
    }

    public void setValue(Object value) {
        synchronized (database) {
            database.values.put(path, value);
            for (ValueEventListener listener : new ArrayList<>(database.listenersOf(path))) {
                deliver(listener, value);
            }
        }
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listenersOf(path).remove(listener);
        }
    }

    private void deliver(ValueEventListener listener, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // a listener removed before its turn on the main thread gets nothing more
            if (database.listenersOf(path).contains(listener)) {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }
}
