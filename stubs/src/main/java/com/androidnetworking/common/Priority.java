// Stand-in for Fast Android Networking (not served here): only what the app calls.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
