/*
 * Starts the Google Mobile Ads SDK when the process starts and keeps two app-wide ad switches.
 * canShowAds is true only while ads are allowed and not blocked. Both flags start false, so ads
 * stay off until allowAds is called. blockAds overrides an allow until unblockAds. The listed test
 * device ids are set on the request configuration for every ad request.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.List;

public class QRApplication extends Application {

    private boolean adsAllowed;
    private boolean adsBlocked;

    public void unblockAds() {
        this.adsBlocked = false;
    }

    public void disallowAds() {
        this.adsAllowed = false;
    }

    public void blockAds() {
        adsBlocked = true;
    }

    public void allowAds() {
        adsAllowed = true;
    }

    public boolean canShowAds() {
        return adsAllowed && !adsBlocked;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        adsAllowed = false;
        adsBlocked = false;

        // Initialization runs asynchronously; the callback only logs completion.
        MobileAds.initialize(this, initializationStatus -> Log.v("QrScanner","onInitialization Complete"));

        List<String> testDeviceList = Arrays.asList("12A49830F4E45CF3024E77D53C8A6EE4"
                , "B4B0046E3F0A2F22A2887C09E623D2D1"
                , "E88E961B5EC3F696D2A43788929A7394");
        //test Device ids
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceList).build();

        MobileAds.setRequestConfiguration(configuration);


    }
}
