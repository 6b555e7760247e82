/*
 * Shows a full-screen splash layout for five seconds while an AdMob interstitial loads, then moves
 * on to Starter_Activity. If the ad is ready when the timer fires it is shown, and the move
 * happens when the user closes it; otherwise the move happens at once. The interstitial field must
 * be built by showAdmobFullAd before loadAdmobAd reads it, and the Handler is kept in a field so
 * onDestroy can drop the pending timer.
 */
package brinofen.stickermakerwhatsapp.Sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import brinofen.stickermakerwhatsapp.R;

public class Splash extends Activity {
    private InterstitialAd mInterstitialAdMob;
    private Handler handler;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Assigned before loadAdmobAd runs, because loadAdmobAd calls loadAd on this field.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only this one check is posted, so an ad that finishes loading after the five
                // seconds is not shown here.
                if (mInterstitialAdMob.isLoaded()) {
                    showAdmobInterstitial();
                } else {
                    startActivity(new Intent(Splash.this, Starter_Activity.class));
                    finish();
                }
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops the pending five-second runnable so it cannot start Starter_Activity or call
            // finish after this activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private InterstitialAd showAdmobFullAd() {
        InterstitialAd interstitialAdMob = new InterstitialAd(this);
        interstitialAdMob.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        interstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is opened.
            }

            // When the ad was shown, closing it is the way out of the splash, since the timer
            // runnable did not navigate in that case.
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                loadAdmobAd();
                startActivity(new Intent(Splash.this, Starter_Activity.class));
                finish();
            }
        });
        return interstitialAdMob;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
