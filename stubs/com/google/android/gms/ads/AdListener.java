// Stand-in for the Google Mobile Ads SDK, written for this app: not the real SDK. Every ad load
// answers "no fill", so the app's own fallbacks run.
package com.google.android.gms.ads;

/** Ad events; every callback does nothing unless overridden. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
