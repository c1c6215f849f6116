// Stand-in for the Google Mobile Ads SDK, written for this app: not the real SDK. Every ad load
// answers "no fill", so the app's own fallbacks run.
package com.google.android.gms.ads;

/** An empty request: the stand-in never fills one. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
