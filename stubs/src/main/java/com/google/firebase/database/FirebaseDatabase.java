// Stand-in for Firebase Realtime Database (not served here): only what the app calls.
// An in-memory tree: each node's value is kept under its path ("live_update", "a/b"); setValue is
// how the server side (the start and the tests) changes it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Map<String, Object> values = new HashMap<>();
    final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    List<ValueEventListener> listenersOf(String path) {
        return listeners.computeIfAbsent(path, key -> new ArrayList<>());
    }
}
