// Stand-in for the Google Mobile Ads SDK, written for this app: not the real SDK. Every ad load
// answers "no fill", so the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner view that stays empty. loadAd posts onAdFailedToLoad (no fill) to the main thread;
 * after destroy() a pending callback is dropped.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** Accepted and ignored: the view shows no banner. */
    public void setAdSize(AdSize adSize) {
    }

    /** Accepted and ignored: no request is sent. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL));
        });
    }

    public void destroy() {
        adListener = null;
    }
}
