/*
 * Sets up process-wide state at startup: it keeps a static handle to the application, makes sure a
 * stored oaid value exists, then starts the Umeng SDK and asks it for an OAID asynchronously.
 */
package com.calletro.ocvpnaio;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

public class MyApplication extends Application {
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Until the SDK callback arrives, the stored oaid is the generated device id, so anything
        // that reads it early sees that fallback.
        String oaid = Utils.getData(this, "oaid");
        if (oaid == null || oaid.isEmpty()) {
            oaid = Utils.getOrGenDeviceId(this);
            Utils.saveData(this, "oaid", oaid);
        }
        Log.i("MyApplication", "umeng init start");
        String umengAppKey = ManifestUtils.getMetaData(this, "UMENG_APPKEY");
        UMConfigure.preInit(this, umengAppKey, getPackageName());
        UMConfigure.init(this, umengAppKey, getPackageName(), UMConfigure.DEVICE_TYPE_PHONE, "");

        // The callback overwrites oaid and sets androidOaid only for a non-empty result; otherwise
        // the fallback value stays.
        UMConfigure.getOaid(this, new OnGetOaidListener() {
            @Override
            public void onGetOaid(String oaid) {
                Log.i("MyApplication", "oaid is " + oaid);
                if (oaid != null && !oaid.isEmpty()) {
                    Utils.saveData(MyApplication.this, "oaid", oaid);
                    Utils.saveData(MyApplication.this, "androidOaid", oaid);
                }
            }
        });

        Log.i("MyApplication", "umeng init done");

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
