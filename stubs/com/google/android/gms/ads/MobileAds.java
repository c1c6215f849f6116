// Stand-in for the Google Mobile Ads SDK, written for this app: not the real SDK. Every ad load
// answers "no fill", so the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Initializes nothing; the listener still hears back once, on the main thread. */
public final class MobileAds {

    /** Called once after initialize(). */
    public interface InitializationListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** Carries no data: there is nothing to initialize. */
    public static final class InitializationStatus {
        private InitializationStatus() {
        }
    }

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** Accepted and ignored: no request is ever sent. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
