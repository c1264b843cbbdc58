/*
 * Wraps OkHttp in two request builders that report problems as a null result or an error callback.
 * AsyncRequest sends a GET whose query string comes from its params map; it can be queued with a
 * callback or run blocking. SyncRequest sends a form or JSON body with POST, DELETE or PUT and
 * returns the body text. Both use the shared HTTP_CLIENT unless AsyncRequest has customTimeouts
 * set or a client is passed to SyncRequest. Callers set fields directly, then call execute or
 * enqueue. prepare rebuilds the client, URL and request on every call, in that order, because the
 * request reads the built URL.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class AioHttp {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every request that has no client of its own, so they all reuse one connection pool
     * and dispatcher.
     */
    static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder().followRedirects(true).build();

    /**
     * Sets url directly. A null client makes the SyncRequest constructor fall back to HTTP_CLIENT.
     */
    public static SyncRequest newSyncRequestWithClient(String url, OkHttpClient client) {
        SyncRequest request = new SyncRequest(client);
        request.url = url;
        return request;
    }

    public static SyncRequest newSyncRequest(String url) {
        return newSyncRequestWithClient(url, null);
    }

    public static AsyncRequest newAsyncRequest(String url) {
        return new AsyncRequest(url);
    }

    public static class AsyncRequest {
        OkHttpClient client;
        Request request;
        String url;
        /**
         * Timeouts are in milliseconds and take effect only when customTimeouts is true; otherwise
         * buildClient ignores them. A null timeout keeps OkHttp's default for that timeout.
         */
        public Integer connectTimeout;
        public Integer readTimeout;
        public Integer writeTimeout;
        Map<String, String> headers, params;
        boolean customTimeouts = false;
        int maxSize = 1000;

        HttpUrl httpUrl;

        public AsyncRequest(String url) {
            this.headers = new HashMap<>();
            this.params = new HashMap<>();
            this.url = url;
        }

        private void buildClient() {
            if (!this.customTimeouts) {
                this.client = AioHttp.HTTP_CLIENT;
                return;
            }

            // A new client is built on every prepare call rather than derived from HTTP_CLIENT, so
            // it shares no connection pool with it.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (connectTimeout != null) {
                builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            }
            if (readTimeout != null) {
                builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }
            if (writeTimeout != null) {
                builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            }
            this.client = builder.build();
        }

        private void buildRequest() {
            // Always a GET with no body. This must run after buildUrl because it reads httpUrl.
            Request.Builder builder = new Request.Builder().url(httpUrl).get();
            for (Map.Entry<String, String> mapEntry : headers.entrySet()) {
                builder.addHeader(mapEntry.getKey(), mapEntry.getValue());
            }
            this.request = builder.build();
        }

        private void buildUrl() {
            HttpUrl.Builder builder = HttpUrl.get(this.url).newBuilder();
            if (this.params != null) {
                for (Map.Entry<String, String> mapEntry : this.params.entrySet()) {
                    builder.addQueryParameter(mapEntry.getKey(), mapEntry.getValue());
                }
            }
            this.httpUrl = builder.build();
        }

        public void prepare() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        /**
         * The callback must be non-null because both paths dereference it. Its methods run on
         * OkHttp's dispatcher thread, not on the caller's thread.
         */
        public void enqueue(final Callback callback) {
            prepare();
            client.newCall(this.request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures such as no connection or a timeout only reach
                    // errorCallback, and the exception itself is dropped.
                    if (callback.errorCallback != null) {
                        callback.errorCallback.onError();
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    AsyncRequest.this.handleResponse(response, callback);
                }
            });
        }

        /**
         * Blocks the caller. Returns the body text whatever the status code, and null on
         * IOException.
         */
        public String execute() {
            prepare();

            try {
                Response clientResponse = client.newCall(this.request).execute();
                return clientResponse.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        public void handleResponse(Response response, Callback callback) {
            try {
                deliverResponse(response, callback);
            } finally {
                // Closing in finally releases the connection even if deliverResponse or a callback
                // throws.
                response.close();
            }
        }

        public void deliverResponse(Response response, Callback callback) {
            // Only exactly 200 counts as success, so a 201 or 204 goes to errorCallback and its
            // body is never read.
            if (response.code() != 200) {
                if (callback.errorCallback != null) {
                    callback.errorCallback.onError();
                }
                return;
            }

            String result = null;

            try {
                result = response.body().string();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                if (callback.errorCallback != null) {
                    callback.errorCallback.onError();
                }
                return;
            }

            if (callback.successCallback != null) {
                callback.successCallback.onSuccess(result);
            }
        }

        public AsyncRequest addParam(String key, Object value) {
            // A null value becomes an empty string, so the key is still sent as "key=". A repeated
            // key overwrites the earlier value.
            String str = "";
            if (value != null)
                str = value.toString();

            this.params.put(key, str);
            return this;
        }
    }

    public static class SyncRequest {
        /**
         * The method defaults to POST. Any value other than POST, DELETE or PUT leaves
         * Request.Builder's default GET, and no body is sent.
         */
        public String method = "POST", body;
        FormBody.Builder formBuilder;
        String url;
        OkHttpClient client;
        Map<String, String> headers;
        public String authorization;

        public SyncRequest(OkHttpClient client) {
            this.formBuilder = new FormBody.Builder();
            this.headers = new HashMap<>();
            if (null == client) {
                this.client = AioHttp.HTTP_CLIENT;
            } else {
                this.client = client;
            }
        }

        private Request buildRequest() {
            RequestBody formBody = null;
            // A non-null body is sent as JSON and wins, so form fields added with addFormField are
            // ignored. Without a body, an empty form is sent if no fields were added.
            if (this.body != null) {
                formBody = RequestBody.create(AioHttp.JSON_MEDIA_TYPE, this.body);
            } else {
                formBody = formBuilder.build();
            }

            Request.Builder builder = new Request.Builder().url(this.url);
            if (method.equals("POST")) {
                builder = builder.post(formBody);
            } else if (method.equals("DELETE")) {
                builder = builder.delete(formBody);
            } else if (method.equals("PUT")) {
                builder = builder.put(formBody);
            }

            // addHeader appends rather than replaces, so an Authorization entry in headers is sent
            // as a second header alongside this one.
            if (authorization != null) {
                builder.addHeader("Authorization", authorization);
            }

            for (Map.Entry<String, String> mapEntry : this.headers.entrySet()) {
                builder.addHeader(mapEntry.getKey(), mapEntry.getValue());
            }

            return builder.build();
        }

        public String execute() {
            // buildRequest runs outside the try, so its exceptions, such as a malformed url,
            // propagate. Any failure during the call itself returns null, and a body is returned
            // for any status code.
            Request request = buildRequest();
            try {
                Response clientResponse = client.newCall(request).execute();

                return clientResponse.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public SyncRequest addFormField(String key, String val) {
            formBuilder.add(key, val);
            return this;
        }
    }
}
