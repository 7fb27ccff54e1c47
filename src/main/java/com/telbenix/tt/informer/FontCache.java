/*
 * Keeps one process-wide cache from font name to the Typeface built from its asset file, so every
 * screen asking for the same name shares one object. Lookup and creation are both synchronized.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from assets/fonts/<name>.ttf, each loaded once.
 */
public class FontCache {

    private static FontCache instance;
    private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
    private final Context context;

    private FontCache(Context context) {
        // The application context is kept so the singleton does not hold on to the first caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FontCache getInstance(Context context) {
        if (instance == null) {
            instance = new FontCache(context);
        }
        return instance;
    }

    public synchronized Typeface get(String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            // A missing asset makes createFromAsset throw, and nothing is cached for that name.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
