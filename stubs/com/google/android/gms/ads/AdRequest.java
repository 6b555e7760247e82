/*
 * Stand-in for the ad service's ad request (see InterstitialAd): built by the app and handed to
 * loadAd, which never loads an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
