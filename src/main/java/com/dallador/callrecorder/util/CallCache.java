/*
 * Caches one ColorDrawable per key, coloured by ColorGenerator.DEFAULT, and hands that same
 * drawable to every ImageView bound with the key until clearAll empties the map.
 */
package com.dallador.callrecorder.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one photo drawable per colour key, so list rows reuse it as they are bound again.
 */
public class CallCache {

    private static final Map<String, Drawable> photos = new HashMap<>();

    public static void bindPhoto(String key, ImageView imageView) {
        Drawable photo = photos.get(key);
        // Only on a key's first use; later binds get the cached instance.
        if (photo == null) {
            photo = new ColorDrawable(ColorGenerator.DEFAULT.getColor(key));
            photos.put(key, photo);
        }
        imageView.setImageDrawable(photo);
    }

    public static void clearAll() {
        photos.clear();
    }
}
