// Stand-in for Fast Android Networking (not served here): only what the app calls.
// The request runs on OkHttp (a form body for POST); the listener is called on the main thread,
// with onError for an I/O failure, a non-2xx answer or a body that is not a JSON object.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ANRequest {
    private final OkHttpClient client;
    private final Request request;

    private ANRequest(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    String text = body.string();
                    if (!response.isSuccessful()) {
                        // The status and body go into the message text, whereas the library's
                        // ANError carries them as an error code and an error body.
                        main.post(() -> listener.onError(new ANError(response.code() + " " + text)));
                        return;
                    }
                    JSONObject json = new JSONObject(text);
                    main.post(() -> listener.onResponse(json));
                } catch (IOException | JSONException e) {
                    main.post(() -> listener.onError(new ANError(e)));
                }
            }
        });
    }

    public static final class Builder {
        private final OkHttpClient client;
        private final Request.Builder request;
        private final FormBody.Builder form;

        public Builder(OkHttpClient client, String url, boolean post) {
            this.client = client;
            this.request = new Request.Builder().url(url);
            this.form = post ? new FormBody.Builder() : null;
        }

        public Builder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * The priority is ignored here; the library uses it to order queued requests, while here
         * OkHttp's dispatcher alone decides the order.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public ANRequest build() {
            if (form != null) {
                request.post(form.build());
            }
            return new ANRequest(client, request.build());
        }
    }
}
