// Stand-in for Firebase Realtime Database (not served here): only what the app calls.
package com.google.firebase.database;

import androidx.annotation.Nullable;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    // null for a node that does not exist
    @Nullable
    public Object getValue() {
        return value;
    }
}
