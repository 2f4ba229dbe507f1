// Stand-in for Fast Android Networking (not served here): only what the app calls.
// Requests go through OkHttp; see ANRequest.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private static OkHttpClient client;

    private AndroidNetworking() {}

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(client, url, false);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(client, url, true);
    }
}
