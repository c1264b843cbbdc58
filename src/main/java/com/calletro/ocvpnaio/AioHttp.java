package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import z0.a0_2;
import z0.c0_2;
import z0.d0_2;
import z0.e0_2;
import z0.e_2;
import z0.f_2;
import z0.u_2;
import z0.x_2;
import z0.z_2;

public abstract class AioHttp {
    public static final z_2 JSON_MEDIA_TYPE = z_2.f("application/json; charset=utf-8");
    static final a0_2 HTTP_CLIENT = new a0_2.a_2().e(true).a();

    public static SyncRequest newSyncRequestWithClient(String url, a0_2 client) {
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
        a0_2 client;
        c0_2 request;
        String url;
        public Integer connectTimeout;
        public Integer readTimeout;
        public Integer writeTimeout;
        Map headers, params;
        boolean customTimeouts = false;
        int maxSize = 1000;

        x_2 httpUrl;

        public AsyncRequest(String url) {
            this.headers = new HashMap();
            this.params = new HashMap();
            this.url = url;
        }

        private void buildClient() {
            if (!this.customTimeouts) {
                this.client = AioHttp.HTTP_CLIENT;
                return;
            }

            a0_2.a_2 builder = new a0_2.a_2();
            if (connectTimeout != null) {
                builder.d(connectTimeout.intValue(), TimeUnit.MILLISECONDS);
            }
            if (readTimeout != null) {
                builder.K(readTimeout.intValue(), TimeUnit.MILLISECONDS);
            }
            if (writeTimeout != null) {
                builder.M(writeTimeout.intValue(), TimeUnit.MILLISECONDS);
            }
            this.client = builder.a();
        }

        private void buildRequest() {
            c0_2.a_2 builder = new c0_2.a_2().l(httpUrl).d();
            for (Object o : headers.entrySet()) {
                Map.Entry mapEntry = (Map.Entry) o;
                builder.a((String) mapEntry.getKey(), (String) mapEntry.getValue());
            }
            this.request = builder.b();
        }

        private void buildUrl() {
            x_2.a_2 builder = x_2.l(this.url).j();
            if (this.params != null) {
                for (Object o : this.params.entrySet()) {
                    Map.Entry mapEntry = (Map.Entry) o;
                    builder.a((String) mapEntry.getKey(), (String) mapEntry.getValue());
                }
            }
            this.httpUrl = builder.b();
        }

        public void prepare() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        public void enqueue(final Callback callback) {
            prepare();
            client.t(this.request).T(new f_2() {
                @Override
                public void b(e_2 call, IOException e) {
                    if (callback.errorCallback != null) {
                        callback.errorCallback.onError();
                    }
                }

                @Override
                public void a(e_2 call, final e0_2 response) {
                    AsyncRequest.this.handleResponse(response, callback);
                }
            });
        }

        public String execute() {
            prepare();

            try {
                e0_2 clientResponse = client.t(this.request).S();
                return clientResponse.d().w();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            return null;
        }

        public void handleResponse(e0_2 response, Callback callback) {
            try {
                deliverResponse(response, callback);
            } finally {
                response.close();
            }
        }

        public void deliverResponse(e0_2 response, Callback callback) {
            if (response.v() != 200) {
                if (callback.errorCallback != null) {
                    callback.errorCallback.onError();
                }
                return;
            }

            String result = null;

            try {
                result = response.d().w();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
            }

            if (callback.successCallback != null) {
                callback.successCallback.onSuccess(result);
            }
        }

        public AsyncRequest addParam(String key, Object value) {
            String str = "";
            Map map = this.params;
            if (value != null)
                str = value.toString();

            map.put(key, str);
            return this;
        }
    }

    public static class SyncRequest {
        public String method = "POST", body;
        u_2.a_2 formBuilder;
        String url;
        a0_2 client;
        Map headers;
        public String authorization;

        public SyncRequest(a0_2 client) {
            this.formBuilder = new u_2.a_2();
            this.headers = new HashMap();
            if (null == client) {
                this.client = AioHttp.HTTP_CLIENT;
            } else {
                this.client = client;
            }
        }

        private c0_2 buildRequest() {
            d0_2 formBody = null;
            if (this.body != null) {
                formBody = d0_2.c(AioHttp.JSON_MEDIA_TYPE, this.body);
            } else {
                formBody = formBuilder.b();
            }

            c0_2.a_2 builder = new c0_2.a_2().k(this.url);
            if (method.equals("POST")) {
                builder = builder.h(formBody);
            } else if (method.equals("DELETE")) {
                builder = builder.c(formBody);
            } else if (method.equals("PUT")) {
                builder = builder.i(formBody);
            }

            if (authorization != null) {
                builder.a("Authorization", authorization);
            }

            for (Object o : this.headers.entrySet()) {
                Map.Entry mapEntry = (Map.Entry) o;
                builder.a((String) mapEntry.getKey(), (String) mapEntry.getValue());
            }

            return builder.b();
        }

        public String execute() {
            c0_2 request = buildRequest();
            try {
                e0_2 clientResponse = client.t(request).S();

                return clientResponse.d().w();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }

        public SyncRequest addHeader(String key, String val) {
            formBuilder.a(key, val);
            return this;
        }
    }
}
