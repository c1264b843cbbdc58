/*
 * Copies assets or strings into the app's private files directory and reads assets as UTF-8 text.
 * Each method returns an absolute path or the text, or logs the IOException and returns null.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class AssetFiles {
    /**
     * The asset name becomes a relative path under the files directory. Subdirectories in the name
     * are created, and an existing file is overwritten.
     */
    public static String copyAssetToFile(Context ctx, String assetName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            File outFile = new File(getFilesDirPath(ctx), assetName);
            FileUtils.copyInputStreamToFile(is, outFile);
            return outFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyAssetTo", e);
        }

        return null;
    }

    /**
     * Here assetName only names the output file under the files directory; nothing is read from
     * assets.
     */
    public static String writeStringToFile(String str, Context ctx, String assetName) {
        File outFile = new File(getFilesDirPath(ctx), assetName);
        try {
            FileUtils.writeStringToFile(outFile, str, "UTF-8");
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed copyStringToAsset", e);
            return null;
        }
        return outFile.getAbsolutePath();
    }

    public static String readAssetToString(Context ctx, String assetName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            return IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            Log.e("SharedUtils", "Failed readAssetToString", e);
        }
        return null;
    }

    public static String getFilesDirPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }
}
