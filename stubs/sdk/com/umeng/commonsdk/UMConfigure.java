/*
 * Stand-in for the Umeng SDK's UMConfigure (analytics and the device's OAID; the served AAR holds
 * Java 7 classes that fail the verifier here). It keeps the app key it is set up with and reports
 * the device's OAID, none by default; a test may give the device one with setDeviceOaid.
 */
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static String appKey;
    private static String deviceOaid;

    /**
     * For tests only.
     */
    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public static void preInit(Context context, String appkey, String channel) {
        appKey = appkey;
    }

    /**
     * Only the key is kept. Unlike Umeng's init, nothing is started and the other arguments are
     * ignored.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        appKey = appkey;
    }

    public static void getOaid(Context context, final OnGetOaidListener listener) {
        final String oaid = deviceOaid;
        new Thread() {
            @Override
            public void run() {
                listener.onGetOaid(oaid);
            }
        }.start();
    }
}
