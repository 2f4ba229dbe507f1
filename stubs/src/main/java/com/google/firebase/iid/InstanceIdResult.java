// Stand-in for Firebase Instance ID (not served here): only what the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
