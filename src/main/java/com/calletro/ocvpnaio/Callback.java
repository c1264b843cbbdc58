/*
 * Pairs two single-method interfaces, so callers can pass lambdas or method references, as
 * HelpersTest does with a future. The one-argument constructor leaves errorCallback null.
 */
package com.calletro.ocvpnaio;

/**
 * What an AioHttp request calls back: successCallback with the body of a 200 answer, errorCallback
 * (optional) on a failed call or any other status.
 */
public class Callback {
    public SuccessCallback successCallback;
    public ErrorCallback errorCallback;

    public Callback(SuccessCallback successCallback) {
        this(successCallback, null);
    }

    public Callback(SuccessCallback successCallback, ErrorCallback errorCallback) {
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public interface SuccessCallback {
        void onSuccess(String result);
    }

    public interface ErrorCallback {
        void onError();
    }
}
