/*
 * Builds a new interstitial for the given activity, attaches a listener that shows it as soon as
 * its load completes, then starts the load. The startup entry point only forwards to the same
 * routine, so each call makes its own ad request.
 */
package com.norritor.gbaromdownloader;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads an interstitial ad and shows it once it has loaded.
 */
public class LoadAdsTask {

    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

    /** The interstitial shown when the app starts. */
    public static void loadInterstitialStartup(Activity activity) {
        loadInterstitial(activity);
    }

    public static void loadInterstitial(Activity activity) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        // The listener is attached before loadAd starts, so the load's completion reaches it.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
