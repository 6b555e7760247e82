/*
 * Stand-in for the ad service's interstitial ad (the ad SDK is not served and an ad service is not
 * rebuilt here). No ad ever loads: isLoaded() stays false, so the app's no-ad branches run.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** The listener is never called, as no ad ever loads. */
    public void setAdListener(AdListener adListener) {
    }

    /** The request is taken, but no ad is ever delivered. */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show, as no ad is ever loaded. */
    public void show() {
    }
}
