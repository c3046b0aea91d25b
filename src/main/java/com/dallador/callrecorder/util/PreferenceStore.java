/*
 * Reads and writes ints in the default shared preferences; a key that was never written reads as
 * 0.
 */
package com.dallador.callrecorder.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whole-number settings kept in the app's default shared preferences.
 */
public class PreferenceStore {

    public static int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // commit writes to storage before returning, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }
}
