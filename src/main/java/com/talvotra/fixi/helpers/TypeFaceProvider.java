/*
 * Caches typefaces by asset path in a static map, so each font file is loaded at most once per
 * process. The method is synchronized so concurrent callers share one map.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from the assets once per path.
 */
public class TypeFaceProvider {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public static synchronized Typeface getTypeFace(Context context, String assetFontPath) {
        Typeface typeface = sTypefaces.get(assetFontPath);
        if (typeface == null) {
            // createFromAsset throws for a missing asset, and then nothing is cached.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetFontPath);
            sTypefaces.put(assetFontPath, typeface);
        }
        return typeface;
    }
}
