/*
 * Stand-in for the ads SDK's InterstitialAd, which no registry here serves: a load is answered
 * later on the main looper with onAdLoaded, and show() uses the ad up and reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing and reports onAdClosed inside this call; the SDK shows a full-screen ad and
     * reports closed only when it is dismissed.
     */
    public void show() {
        loaded = false;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
