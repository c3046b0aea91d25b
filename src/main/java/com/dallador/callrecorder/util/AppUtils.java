/*
 * Reads a recording's direction, number and start time back out of its file name, finds the
 * number's contact name, formats dates for display and switches the app language. The three name
 * readers each match the name afresh against one pattern, so a name that fails it gives null, null
 * and false. setLanguage changes the default locale, which formatDate and formatTime then use.
 */
package com.dallador.callrecorder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where recordings are kept, how their file names are read, and the app's language.
 */
public class AppUtils {

    /**
     * Computed once, when the class loads, from the external storage root.
     */
    public static String recordingsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder";

    /**
     * A recording is named "in" or "out", the number and the start time, each parted by an
     * underscore, then any extension: in_5551234_20261215103000.amr
     */
    private static final Pattern FILE_NAME = Pattern.compile("(in|out)_([^_]+)_(\\d{14})\\.\\w+");

    /**
     * Parallel to languageCodes by index, so both arrays must keep the same length and order.
     */
    public static final String[] languageNames = {"English", "Español"};
    private static final String[] languageCodes = {"en", "es"};

    /**
     * The start time in the file name, or null when the name doesn't follow the pattern.
     */
    public static Date getDate(String fileName) {
        Matcher m = FILE_NAME.matcher(fileName);
        if (!m.matches())
            return null;
        // A new formatter on each call, as SimpleDateFormat keeps mutable state between parses.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Strict parsing makes a stamp whose month digits are 13 throw ParseException, giving null
        // instead of rolling into the next year.
        format.setLenient(false);
        try {
            return new Date(format.parse(m.group(3)).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getNumber(String fileName) {
        Matcher m = FILE_NAME.matcher(fileName);
        // Group 2 stops at the next underscore, so a number never contains one.
        return m.matches() ? m.group(2) : null;
    }

    /**
     * True for an incoming call.
     */
    public static boolean getCallType(String fileName) {
        Matcher m = FILE_NAME.matcher(fileName);
        return m.matches() && m.group(1).equals("in");
    }

    /**
     * The name of the contact that has this number, or null when none has.
     */
    public static String getContactName(Context context, String number) {
        // Encoding stops characters such as # in the number from being read as URI syntax.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Runs on every path, including when getString throws.
            cursor.close();
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
    }

    /**
     * Applies the language at this position of languageNames to the context's resources.
     */
    public static void setLanguage(Context context, int pos) {
        // A pos outside languageCodes throws ArrayIndexOutOfBoundsException.
        Locale locale = new Locale(languageCodes[pos]);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // Views that are already inflated keep their text; restartActivity rebuilds them.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Starts the activity anew, so it is built again with the current language.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
}
