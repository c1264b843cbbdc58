/*
 * Builds the app's default Typeface from a font file bundled in the assets.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
    public static Typeface getDefaultTypeface(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Ubuntu-Regular.ttf");
    }
}
