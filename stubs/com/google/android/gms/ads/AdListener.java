/*
 * Stand-in for the ad service's listener (see InterstitialAd): the app overrides these callbacks;
 * the stand-in never calls them, as no ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
