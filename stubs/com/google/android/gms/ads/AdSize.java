/*
 * Stand-in for the ads SDK's AdSize, which no registry here serves: the one banner size that the
 * app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Carries no dimensions, unlike the SDK's 320 by 50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
