/*
 * Looks up string meta-data on this package's own ApplicationInfo, and logs a failed lookup so
 * that it reads like an absent key. getMetaData and getBrandValue pass straight through to
 * getMetaValue.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the application's meta-data strings from the manifest; null when absent.
 */
public class ManifestUtils {
    public static String getMetaValue(Context ctx, String name) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // metaData stays null when the manifest declares none, and Bundle.getString gives null
            // for a missing key or a non-string value.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ManifestUtils", "getMetaValue " + name, e);
        }
        return null;
    }

    public static String getMetaData(Context ctx, String name) {
        return getMetaValue(ctx, name);
    }

    public static String getBrandValue(Context ctx, String name) {
        return getMetaValue(ctx, name);
    }
}
