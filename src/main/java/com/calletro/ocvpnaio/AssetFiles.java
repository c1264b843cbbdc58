package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class AssetFiles {
    public static String copyAssetToFile(Context ctx, String assetName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            File outFile = new File(getFilesDirPath(ctx), assetName);
            q1.b_2.a(is, outFile);
            return outFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyAssetTo", e);
        }

        return null;
    }

    public static String writeStringToFile(String str, Context ctx, String assetName) {
        File outFile = new File(getFilesDirPath(ctx), assetName);
        try {
            q1.b_2.j(outFile, str);
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyStringToAsset", e);
        }
        return outFile.getAbsolutePath();
    }

    public static String readAssetToString(Context ctx, String assetName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            return q1.f_2.o(is);
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed readAssetToString", e);
        }
        return null;
    }

    public static String getFilesDirPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }
}
