// Stand-in for the Google Mobile Ads SDK, written for this app: not the real SDK. Every ad load
// answers "no fill", so the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An anchored adaptive banner size. The height follows one plain rule: 50 dp when the width is
 * under 400 dp, else 60 dp. getHeightInPixels scales it by the display density.
 */
public final class AdSize {

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp < 400 ? 50 : 60);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
