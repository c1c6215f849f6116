/*
 * Shows a three-page intro pager to users who have not granted the camera permission, and preloads
 * one native ad to show before handing over to MainFragmentActivity. onResume drives the flow: it
 * counts the launch in shared preferences, then either jumps straight to MainFragmentActivity when
 * the camera is allowed, or starts the ad load and wires the start button. The ad load fills
 * nativeAd and nativeAdView through populateNativeAd and records its progress in adLoadState;
 * showAdDialog later reads both. The start button appears only once the pager reaches its last
 * page.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private ViewPager viewPager;

    private ImageView dot1,dot2,dot3;
    private ImageView chevronLeft,chevronRight;
    private View page1,page2,page3;

    private ArrayList<View> pages;

    /**
     * Progress of the ad load, as "NULL", "RUNNING", "SUCCESS" or "FAIL". onCreate sets "NULL",
     * and loadNativeAd runs only while the value is null or "NULL", so each activity instance
     * makes at most one load however often it resumes.
     */
    private String adLoadState;
    /**
     * scanCount, rateFlag and showFlag are read from preferences and written back unchanged; this
     * class changes only appCount.
     */
    private int scanCount;
    private int appCount;
    private boolean rateFlag;
    private boolean showFlag;
    /**
     * Set together by the ad-loaded callback and released together in loadNativeAd and onDestroy;
     * showAdDialog needs both to be non-null.
     */
    private NativeAd nativeAd=null;
    private NativeAdView nativeAdView=null;

    Button startButton;

    /**
     * Binds each asset view in the inflated layout and fills it from the ad. Each step has its own
     * try block, so a missing view or a view of an unexpected type skips only that asset.
     */
    private void populateNativeAd(NativeAd nativeAd,NativeAdView adView)
    {
        if ( nativeAd == null || adView == null) return;

        try
        {
            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setPriceView(adView.findViewById(R.id.appinstall_price));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
            adView.setStoreView(adView.findViewById(R.id.appinstall_store));
            adView.setMediaView((MediaView)adView.findViewById(R.id.ad_media));
        }catch (Exception ex)
        {

        }

        try
        {
            ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }catch(Exception ex)
        {

        }

        try
        {
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());

        }catch(Exception ex)
        {

        }

        try
        {
            // Images the SDK adds to the media view get adjustViewBounds, so the view's bounds
            // follow the image's aspect ratio.
            adView.getMediaView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
            {
                public void onChildViewRemoved(View parent, View child)
                {

                }

                @Override
                public void onChildViewAdded(View parent, View child)
                {
                    if (!(child instanceof ImageView))
                    {
                        return;
                    }
                    else
                    {
                        ((ImageView) child).setAdjustViewBounds(true);
                        return;

                    }
                }
            });
        } catch (Exception ex)
        {
        }

        try
        {
            ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }catch(Exception ex)
        {

        }

        try
        {
            // A missing icon hides its view with GONE, freeing the space, while a missing price,
            // store or rating below uses INVISIBLE and keeps its space.
            if (nativeAd.getIcon() == null)
            {
                adView.getIconView().setVisibility(View.GONE);
            }
            else
            {
                ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }catch(Exception ex)
        {

        }

        try
        {
            // Price, store and rating share one try block, so an exception on the price view also
            // skips store and rating.
            if (nativeAd.getPrice() == null)
            {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            }
            else
            {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView)adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null)
            {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            }
            else
            {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView)adView.getStoreView()).setText(nativeAd.getStore());
            }
            if (nativeAd.getStarRating() == null)
            {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            }
            else
            {
                ((RatingBar)adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }catch(Exception ex)
        {

        }

        try
        {
            // Registers the ad with the view last, after every asset view has been set and filled.
            adView.setNativeAd(nativeAd);
        }catch(Exception ex)
        {

        }
    }

    /**
     * Sends one native ad request. Results arrive later through the listeners, which set nativeAd,
     * nativeAdView and adLoadState.
     */
    private void loadNativeAd() {

        if ((adLoadState != null)&&(!adLoadState.equals("NULL"))) return;

        // Marked before the request is built, so a resume that arrives while the load is in flight
        // returns at the guard above.
        adLoadState = "RUNNING";

        // Any earlier ad and view are destroyed before a new load so their resources are released.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

        try {

            AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");


            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {


                @Override
                public void onNativeAdLoaded(NativeAd nativeAdLoaded) {
                    nativeAd = nativeAdLoaded;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated with no parent so that showAdDialog can attach it to the dialog's
                    // container later.
                    nativeAdView = (NativeAdView) inflater.inflate(R.layout.native_button_content, null);

                    populateNativeAd(nativeAd, nativeAdView);
                    adLoadState = "SUCCESS";
                }
            });

            AdListener adListener = new AdListener() {
                @Override
                public void onAdClosed() {
                }


                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.v("QrScanner","StartAd Fail:"+error.getCode());
                    // On failure nativeAd stays null, so showAdDialog skips the dialog and goes
                    // straight to MainFragmentActivity.
                    adLoadState = "FAIL";
                }

                @Override
                public void onAdLoaded() {
                }

            };
            AdLoader adLoader = builder.withAdListener(adListener).build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }
        catch (Exception ex)
        {

        }


    }

    /**
     * Shows the preloaded ad full screen in a dialog that neither back press nor an outside touch
     * can close. The only exit is the close button, which dismisses the dialog and opens
     * MainFragmentActivity.
     */
    private void showAdDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.native_button);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss (DialogInterface dialog)
            {
                if (isFinishing()) return;

            }
        });

        final FrameLayout nativeAdContainer = (FrameLayout)dialog.findViewById(R.id.adLayout);


        // With no container, or no loaded ad because the load is still running or has failed, the
        // user goes straight to the scanner screen.
        if ((nativeAdContainer == null ) ||(nativeAd == null) || (nativeAdView == null) )
        {
            Intent newScanIntent = new Intent(this, MainFragmentActivity.class);
            newScanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newScanIntent);
            finish();
            return;
        }

        final Button closeButton = (Button)dialog.findViewById(R.id.closeBtn);

        if (closeButton != null)
        {
            // Hidden at first and made visible by the background thread below 1500 ms later, so
            // the ad stays on screen at least that long.
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    Intent newScanIntent = new Intent(MainActivity.this, MainFragmentActivity.class);
                    newScanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newScanIntent);
                    finish();
                }
            });
        }

        // A view can have only one parent, so the ad view is detached from any earlier container
        // first; addView would otherwise throw.
        if (nativeAdView.getParent() != null)
        {
            ((ViewGroup)nativeAdView.getParent()).removeView(nativeAdView);
        }
        if (nativeAdContainer.getChildCount() > 0) nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView);
        new Thread(new Runnable() {
            public void run(){
                try {

                    Thread.sleep(1500);
                    // Visibility must change on the UI thread, so the sleeping thread posts the
                    // change back to it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (closeButton != null) {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception ex) {

                }
            }
        }).start();
        dialog.show();

    }

    /**
     * Builds the intro pager from three pre-inflated pages and marks the first dot as current. It
     * hides the start button until the last page, and hides the left chevron because the pager
     * opens on page 0.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        adLoadState = "NULL";

        startButton = (Button)findViewById(R.id.btnStart);
        if (startButton != null) startButton.setVisibility(View.GONE);

        dot1 = (ImageView) findViewById(R.id.imageViewDot1);
        dot2 = (ImageView) findViewById(R.id.imageViewDot2);
        dot3 = (ImageView) findViewById(R.id.imageViewDot3);

        chevronLeft = (ImageView) findViewById(R.id.imageViewChevronLeft);
        chevronRight = (ImageView) findViewById(R.id.imageViewChevronRight);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        page1 = getLayoutInflater().inflate(R.layout.main_activity_viewpage1, null);
        page2 = getLayoutInflater().inflate(R.layout.main_activity_viewpage2, null);
        page3 = getLayoutInflater().inflate(R.layout.main_activity_viewpage3, null);

        pages = new ArrayList<View>();

        pages.add(page1);
        pages.add(page2);
        pages.add(page3);


        if (dot1 != null) dot1.setImageResource(R.drawable.image_viewpage_dotdarkbule);
        if (dot2 != null) dot2.setImageResource(R.drawable.image_viewpage_dotgray);
        if (dot3 != null) dot3.setImageResource(R.drawable.image_viewpage_dotgray);


        viewPager.setAdapter(new PageAdapter(pages));
        viewPager.addOnPageChangeListener(new PageChangeListener());

        chevronLeft.setVisibility(View.GONE);

        chevronLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps back one page; on page 0 nothing happens.
                if (viewPager.getCurrentItem() == 1) {
                    viewPager.setCurrentItem(0);
                } else if (viewPager.getCurrentItem() == 2) {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        chevronRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps forward one page; on the last page (2) nothing happens.
                if (viewPager.getCurrentItem() == 1) {
                    viewPager.setCurrentItem(2);
                } else if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Releases the loaded ad and its view so the ad SDK's resources do not outlive the
        // activity.
        super.onDestroy();
        if (nativeAdView != null)
        {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        if (nativeAd != null)
        {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Attached to the start button in onResume only when the camera permission is missing.
     */
    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAdDialog();
        }
    };

    @Override
    protected void onResume() {
        // Runs each time the activity returns to the front. A launch intent whose ACTIONCOMMAND is
        // "CLOSE" finishes the activity before any counting.
        super.onResume();

        boolean permissionFlag;

        Intent launchIntent = getIntent();

        if (launchIntent.getStringExtra("ACTIONCOMMAND") != null) {

            if (launchIntent.getStringExtra("ACTIONCOMMAND").equals("CLOSE")) {
                finish();
                return;
            }
        }

        loadPreferences();

        // The launch count goes up and is saved at once. On a first launch, the missing APPCOUNT
        // reads as 0 and 1 is stored.
        appCount = appCount + 1;

        savePreferences();

        // Before Android 6.0 (API 23) permissions are granted at install, so the camera counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionFlag = this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            permissionFlag = true;
        }

        if (!permissionFlag)
        {
            loadNativeAd();
            Button btn = (Button)findViewById(R.id.btnStart);
            if (btn != null) btn.setOnClickListener(startClickListener);
        }
        else
        {
            // Camera already allowed: the intro and the ad are skipped entirely.
            Intent scanIntent = new Intent(this, MainFragmentActivity.class);
            scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(scanIntent);
            finish();
        }
    }

    public void loadPreferences() {

        // Missing keys read as 0 or false, so a fresh install starts with every counter at zero
        // and both flags false.
        SharedPreferences settings = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);

        scanCount = settings.getInt("COUNT", 0);
        appCount = settings.getInt("APPCOUNT", 0);
        rateFlag = settings.getBoolean("RATEFLAG", false);
        showFlag = settings.getBoolean("SHOWFLAG", false);
    }

    public void savePreferences() {

        SharedPreferences settings = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        // All four values are written back, so scanCount, rateFlag and showFlag round-trip
        // unchanged.
        editor.putInt("COUNT", scanCount);
        editor.putInt("APPCOUNT", appCount);
        editor.putBoolean("RATEFLAG", rateFlag);
        editor.putBoolean("SHOWFLAG", showFlag);

        // commit writes synchronously, so the new count is stored before onResume goes on.
        editor.commit();
    }

    /**
     * Keeps the dot indicators, the chevrons and the start button matched to the selected page.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {


            // Every dot is reset to gray and both chevrons are shown first, so the branches below
            // only need to mark the current page.
            if (dot1 != null) dot1.setImageResource(R.drawable.image_viewpage_dotgray);
            if (dot2 != null) dot2.setImageResource(R.drawable.image_viewpage_dotgray);
            if (dot3 != null) dot3.setImageResource(R.drawable.image_viewpage_dotgray);


            chevronLeft.setVisibility(View.VISIBLE);
            chevronRight.setVisibility(View.VISIBLE);

            if (position == 0)
            {
                if (dot1 != null) dot1.setImageResource(R.drawable.image_viewpage_dotdarkbule);
                chevronLeft.setVisibility(View.GONE);
            }

            if (position == 1)
            {
                if (dot2 != null) dot2.setImageResource(R.drawable.image_viewpage_dotdarkbule);
            }

            if (position == 2)
            {
                if (dot3 != null) dot3.setImageResource(R.drawable.image_viewpage_dotdarkbule);
                // Only onCreate hides the start button, so once the last page is reached the
                // button stays visible even after swiping back.
                if (startButton != null) startButton.setVisibility(View.VISIBLE);
                chevronRight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Serves the three pre-inflated views. Each page View is also its own key object, which is why
     * isViewFromObject compares by identity.
     */
    class PageAdapter extends PagerAdapter
    {
        private ArrayList<View> pageViews;

        public PageAdapter(ArrayList<View> views)
        {
            super();
            pageViews = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d("MainActivityDestroy", ""+position);
            // The view is only detached from the pager, not discarded, so instantiateItem can add
            // the same instance again later.
            if (pageViews.get(position) != null) container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            Log.d("MainActivityInstanti", ""+position);
            return pageViews.get(position);
        }
    }
}
