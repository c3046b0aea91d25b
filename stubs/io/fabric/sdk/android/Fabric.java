/*
 * Stand-in for Fabric's entry point, which no registry here serves: it takes the kits and starts
 * nothing, so no crash report is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
