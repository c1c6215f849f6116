/*
 * Hosts one content fragment at a time in frameLayout, always under TAG_FRAGMENT, and a toolbar
 * whose buttons are rebuilt for the current screenMode (0 scanner, 2 history, 50 image decode; 100
 * and 900 only arrive through setScreenMode). Each toolbar listener looks up the fragment by that
 * tag and acts only when it has the expected type and the mode matches. The bottom banner is
 * loaded in a chain: after a delay the primary ad unit is tried, on failure the secondary, and on
 * its failure a house banner is inflated. The back key always goes through handleBackPress, which
 * may show a rating prompt before finishing. State that outlives the activity is kept in the
 * APPDATA and SCANMODEDATA preference files.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class MainFragmentActivity extends FragmentActivity {

    /**
     * Every replace in this class uses this tag, so a lookup by it returns whichever single
     * fragment currently fills frameLayout.
     */
    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    /**
     * Request codes are matched in the switch blocks of onRequestPermissionsResult and
     * onActivityResult, so the two values must stay distinct.
     */
    private static final int REQ_PERMISSION_IMAGELOAD_STORAGE = 6001;
    private static final int REQ_PICK_IMAGE = 8100;

    //Toolbar
    private boolean flashlightEnabled;
    /**
     * 0/1 flag for the history favorites filter. It drives the toolbar icon and is handed to every
     * new HistoryFragment by showHistoryFragment, so the filter survives rebuilding the list
     * within this activity; it is not written to preferences.
     */
    private int favorite;
    /**
     * Cleared externally through resetSelection; toggleAllSelection flips it.
     */
    private int allSelected;

    //Variables
    private int scanCount;
    /**
     * Read from APPDATA in loadPreferences and never changed in this class. onCreate hides the
     * banner while it is below 2, and the exit rating prompt is offered only when it equals 1.
     */
    private int appCount;
    /**
     * Set to true by the "no" and "yes" buttons of the exit rating prompt and saved at once, which
     * stops the prompt from appearing again.
     */
    private boolean rated;
    private boolean showFlag;
    /**
     * Current scan mode, restored from SCANMODEDATA/QRSCAN_MODE in onCreate and written back on
     * every toggle.
     */
    private boolean qrMode;
    /**
     * Index 0..5 that chooses both the promo icon in the toolbar and which AdHelper method fills
     * the promo dialog. The same index-to-product mapping appears in showAdDialog (twice) and
     * showHomeControls, so all three must change together.
     */
    private int adIcon;

    /**
     * Decides which toolbar layout updateControls shows and how handleBackPress routes; only 0 and
     * 2 have toolbar layouts.
     */
    private int screenMode;

    /**
     * Holds whichever banner view is current. Each fallback step destroys and nulls it before the
     * next loader replaces it, and onDestroy releases whatever is left.
     */
    private AdView adView;

    /**
     * Native ad objects are only released here in onDestroy; this class assigns no value to them.
     */
    private NativeAd nativeAd = null;
    private NativeAdView nativeAdView = null;

    private NativeAd nativeBannerAd = null;
    private NativeAdView nativeBannerAdView = null;

    /**
     * The toggle only works when the scanner fragment exists and its camera is open; if any other
     * fragment is showing, a tap instead returns to the scanner with home controls. With no
     * fragment at all the tap does nothing.
     */
    View.OnClickListener scanModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof DecoderFragment) {
                DecoderFragment decoderFragment = (DecoderFragment) contentFragment;
                if (decoderFragment.cameraManager != null && decoderFragment.cameraManager.getCamera() != null) {

                    if (qrMode) {
                        qrMode = false;
                    } else {
                        qrMode = true;
                    }

                    ImageView scanImage = (ImageView) findViewById(R.id.imageScanMode);
                    if (scanImage != null) {
                        scanImage.setImageResource((qrMode) ? R.drawable.ic_menu_barcode_scan : R.drawable.ic_menu_qrcode_scan);
                        // Re-binding the listener keeps the button working when the view has been
                        // rebuilt.
                        scanImage.setOnClickListener(scanModeListener);
                    }

                    SharedPreferences scanModePreferences = getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the chosen mode is on disk before anything
                    // else reads SCANMODEDATA, including onCreate on the next launch.
                    scanModePreferences.edit().putBoolean("QRSCAN_MODE", qrMode).commit();

                    // The camera manager gets the new mode first, then invalidate forces the
                    // viewfinder overlay to redraw with it.
                    decoderFragment.cameraManager.setQrMode(qrMode);

                    if (decoderFragment.getViewfinderView() != null) {
                        decoderFragment.getViewfinderView().invalidate();
                    }

                    Toast toast = Toast.makeText(MainFragmentActivity.this, ((qrMode) ? R.string.msg_toast_qrcodemode : R.string.msg_toast_barcodemode), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else if (contentFragment != null && !(contentFragment instanceof DecoderFragment)) {
                // Mode and controls are reset before the fragment is replaced, so the toolbar
                // already matches the scanner when it appears.
                screenMode = 0;
                updateControls(screenMode);
                showHomeFragment();
            }
        }
    };

    View.OnClickListener helpListener = (v) -> onHelpClick(v);

    View.OnClickListener adPromoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAdDialog();
        }
    };

    /**
     * Shows a full-screen promo dialog that can only be closed by its close button, which stays
     * hidden for the first second. The content is picked from the current adIcon; on dismiss
     * adIcon advances modulo 6 and the toolbar icon is updated, so the next promo shows the next
     * product. Example: adIcon 5 becomes 6 % 6 = 0 and the flashlight icon is shown.
     */
    private void showAdDialog() {
        final Dialog adDialog = new Dialog(MainFragmentActivity.this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.setContentView(R.layout.native_button);
        adDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // With both flags off, neither the back key nor a tap outside closes the dialog; the close
        // button is the only way out.
        adDialog.setCancelable(false);
        adDialog.setCanceledOnTouchOutside(false);
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adIcon++;
                adIcon %= 6;

                int iconResId = (adIcon == 0) ? R.drawable.fa_flashlight_icon : (adIcon == 1) ? R.drawable.fa_compass_icon : (adIcon == 2) ? R.drawable.fa_musicplayer_icon : (adIcon == 3) ? R.drawable.fa_microscope_icon : (adIcon == 4) ? R.drawable.fa_microscopepro_icon : R.drawable.fa_qrfree_icon;

                ImageView adImage = (ImageView) findViewById(R.id.imageAd);

                if (adImage != null) {
                    adImage.setImageDrawable(ContextCompat.getDrawable(MainFragmentActivity.this, iconResId));
                }
            }
        });

        final Button closeBtn = (Button) adDialog.findViewById(R.id.closeBtn);
        if (closeBtn != null) {
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A finishing activity skips the dismiss call.
                    if (isFinishing()) {
                        return;
                    }

                    adDialog.dismiss();
                }
            });
        }

        // Reveal the close button after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait runs on a background thread so the UI thread is not blocked; the
                    // visibility change is posted back with runOnUiThread because views may only
                    // be touched on the UI thread.
                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (closeBtn != null) {
                                closeBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception ignored) {

                }
            }

        }).start();

        // adIcon has not been advanced yet, so the dialog content matches the icon the user
        // tapped.
        FrameLayout adLayout = (FrameLayout) adDialog.findViewById(R.id.adLayout);

        AdHelper adHelper = new AdHelper(MainFragmentActivity.this);

        if (adIcon == 0) {
            adHelper.showFlashlightAd(adLayout, true);
        } else if (adIcon == 1) {
            adHelper.showCompassAd(adLayout, true);
        } else if (adIcon == 2) {
            adHelper.showMusicPlayerAd(adLayout, true);
        } else if (adIcon == 3) {
            adHelper.showMicroscopeAd(adLayout, true);
        } else if (adIcon == 4) {
            adHelper.showMicroscopeProAd(adLayout, true);
        } else {
            adHelper.showQrFreeAd(adLayout, true);
        }

        adDialog.show();
    }

    View.OnClickListener flashlightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            toggleFlashlight();
        }
    };

    /**
     * Works only on the scanner screen, with an open camera that reports flash support. It reads
     * the camera's current flash mode: exactly "off" switches to "torch", and any other value
     * falls through to the default "off". Turning the torch on sets the flash_off drawable and
     * turning it off sets flash_on; showHomeControls later resets the icon to flash_on.
     */
    private void toggleFlashlight() {

        String flashMode = "off";

        if (screenMode == 0) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof DecoderFragment) {

                DecoderFragment decoderFragment = (DecoderFragment) contentFragment;
                if (decoderFragment.cameraManager != null && decoderFragment.cameraManager.getCamera() != null && decoderFragment.cameraManager.isFlashSupported()) {

                    ImageView flashlightImage = (ImageView) findViewById(R.id.imageFlashlight);
                    try {
                        Camera.Parameters cameraParams = decoderFragment.cameraManager.getCamera().getParameters();
                        if (cameraParams.getFlashMode().equals("off")) {

                            if (flashlightImage != null) {
                                flashlightImage.setImageDrawable(ContextCompat.getDrawable(MainFragmentActivity.this, R.drawable.ic_menu_flash_off));
                            }

                            flashMode = "torch";
                        } else {
                            if (flashlightImage != null) {
                                flashlightImage.setImageDrawable(ContextCompat.getDrawable(MainFragmentActivity.this, R.drawable.ic_menu_flash_on));
                            }
                        }
                        // The mode is written back through a fresh Parameters object and
                        // setParameters, since changes to Parameters take effect only when set on
                        // the camera.
                        cameraParams.setFlashMode(flashMode);
                        decoderFragment.cameraManager.getCamera().setParameters(cameraParams);

                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            openGallery();
        }
    };

    View.OnClickListener historyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openHistory();
        }
    };

    /**
     * Mode is set before the fragment is replaced, and updateControls then builds the history
     * toolbar from the new mode.
     */
    private void openHistory() {
        screenMode = 2;
        showHistoryFragment();
        updateControls(screenMode);
    }

    View.OnClickListener exportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exportSelected();
        }
    };

    View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            toggleFavorite();
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteSelected();
        }
    };

    View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleAllSelection();
        }
    };

    /**
     * allSelected is a 0/1 flag. It is kept here so showHistoryControls can redraw the matching
     * icon after the toolbar is rebuilt.
     */
    private void toggleAllSelection() {

        if (screenMode == 2) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof HistoryFragment) {

                HistoryFragment historyFragment = (HistoryFragment) contentFragment;

                ImageView allImage = (ImageView) findViewById(R.id.imageAll);

                // The new selection state is pushed to the fragment with refreshItems and mirrored
                // in the icon, so the flag, list and icon stay in step.
                if (allSelected == 0) {
                    allSelected = 1;
                    historyFragment.refreshItems(true);
                    if (allImage != null) {
                        allImage.setImageResource(R.drawable.ic_menu_all_selected);
                    }
                } else {
                    allSelected = 0;
                    historyFragment.refreshItems(false);
                    if (allImage != null) {
                        allImage.setImageResource(R.drawable.ic_menu_all_unselected);
                    }
                }
            }
        }
    }

    /**
     * Only acts in history mode with a HistoryFragment showing; the fragment's confirmDelete
     * decides what is removed.
     */
    private void deleteSelected() {

        if (screenMode == 2) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof HistoryFragment) {

                HistoryFragment historyFragment = (HistoryFragment) contentFragment;

                historyFragment.confirmDelete();
            }
        }
    }

    /**
     * Same guards as deleteSelected; the export itself is done by the fragment.
     */
    private void exportSelected() {

        if (screenMode == 2) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof HistoryFragment) {

                HistoryFragment historyFragment = (HistoryFragment) contentFragment;

                historyFragment.exportHistory();
            }
        }
    }

    /**
     * Flips the favorites filter, tells the fragment to filter and reload with the new state, and
     * updates the icon. Because the flag lives here, a HistoryFragment created later by
     * showHistoryFragment starts with the same filter.
     */
    private void toggleFavorite() {

        if (screenMode == 2) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            ImageView favoriteImage = (ImageView) findViewById(R.id.imageFavorite);

            if (contentFragment != null && contentFragment instanceof HistoryFragment) {

                HistoryFragment historyFragment = (HistoryFragment) contentFragment;

                if (favorite == 0) {
                    favorite = 1;
                    historyFragment.setShowFavorites(true);
                    historyFragment.startLoading(true);
                    if (favoriteImage != null) {
                        favoriteImage.setImageResource(R.drawable.ic_menu_favorite_enable);
                    }
                } else {
                    favorite = 0;
                    historyFragment.setShowFavorites(false);
                    historyFragment.startLoading(false);
                    if (favoriteImage != null) {
                        favoriteImage.setImageResource(R.drawable.ic_menu_favorite_disable);
                    }
                }
            }
        }
    }

    /**
     * Opens a fixed tutorial video address through AdHelper.openUrl.
     */
    private void openTutorial() {

        AdHelper adHelper = new AdHelper(MainFragmentActivity.this);
        adHelper.openUrl("https://www.youtube.com/watch?v=6Wyb5ACanOI");
    }

    private void onHelpClick(View view) {
        openTutorial();
    }

    /**
     * The content is first replaced with the BaseFragment placeholder, so the scanner fragment is
     * gone while the permission prompt or picker is open. screenMode stays 0, so a back press on
     * the placeholder is ignored. Every cancel or failure path here and in the result callbacks
     * calls showHomeFragment to bring the scanner back.
     */
    private void openGallery() {

        BaseFragment baseFragment = new BaseFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, baseFragment, TAG_FRAGMENT);
        fragmentTransaction.commit();

        // On API 23 and above a missing read permission is requested and this method returns;
        // onRequestPermissionsResult then launches the same pick intent when the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERMISSION_IMAGELOAD_STORAGE);
                return;
            }
        }

        Uri externalUri = Uri.parse("content://media/internal/images/media");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, externalUri);
        try {
            // If no activity can handle the pick intent, the scanner is restored and an error
            // dialog is shown.
            startActivityForResult(galleryIntent, REQ_PICK_IMAGE);
        } catch (Exception ex) {
            showHomeFragment();
            showErrorDialog(getResources().getString(R.string.msg_no_gallery_chooser));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQ_PICK_IMAGE:

                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

                    Uri contentUri = data.getData();

                    String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);

                    if (cursor == null) {
                        showHomeFragment();
                        showErrorDialog(getString(R.string.msg_image_load_fail));
                        break;
                    }

                    // If the cursor has no row or lacks the column, getString throws, the catch
                    // leaves photoPath as the empty string, and the error branch below runs.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String photoPath = "";
                    try {
                        photoPath = cursor.getString(columnIndex);
                    } catch (Exception ex) {

                    }
                    // The cursor is closed on every path that reaches this line; the null-cursor
                    // path leaves earlier through break.
                    cursor.close();

                    if (photoPath != null && !photoPath.equals("")) {

                        ImageDecodeFragment imageDecodeFragment = new ImageDecodeFragment();

                        // The image is loaded before the fragment is attached, so a load failure
                        // never puts an empty decode screen on view.
                        boolean loadFlag = imageDecodeFragment.loadImagePath(photoPath);

                        if (loadFlag) {

                            // Mode 50 has no toolbar layout, so the toolbar is left as it was;
                            // handleBackPress maps 50 back to the scanner.
                            screenMode = 50;

                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.frameLayout, imageDecodeFragment, TAG_FRAGMENT);
                            fragmentTransaction.commit();
                        } else {

                            showHomeFragment();
                            showErrorDialog(getString(R.string.msg_image_load_fail));
                        }
                    } else {
                        showHomeFragment();
                        showErrorDialog(getString(R.string.msg_image_load_fail));
                    }
                } else {
                    showHomeFragment();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The fullscreen flag is set before setContentView so the layout is inflated into a window
        // that already has no status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_fragment_activity);

        loadPreferences();

        flashlightEnabled = true;
        favorite = 0;
        allSelected = 0;

        SharedPreferences scanModePreferences = getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE);
        qrMode = scanModePreferences.getBoolean("QRSCAN_MODE", false);

        // Math.random returns values in [0, 1), so the product lies in [0, 6) and the cast
        // truncates to 0..5; for example 0.97 * 6 = 5.82 becomes 5.
        adIcon = (int) (Math.random() * 6);

        screenMode = 0;
        showHomeFragment();

        // Below two app launches the banner container is removed from the layout and no ad request
        // is made at all.
        if (appCount < 2) {

            LinearLayout lLayout = (LinearLayout) findViewById(R.id.lLayout);
            if (lLayout != null) {
                lLayout.setVisibility(View.GONE);
            }
        } else {

            // The banner load starts on a background thread so onCreate returns without waiting
            // for the delay.
            new Thread(() -> loadAdAfterDelay()).start();
        }
    }

    /**
     * Waits 500 ms off the UI thread, then starts the banner chain on the UI thread; an
     * interrupted sleep skips the banner entirely.
     */
    private void loadAdAfterDelay() {
        try {
            Thread.sleep(500);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadPrimaryBannerAd();
                }
            });
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }
        if (nativeBannerAdView != null) {
            nativeBannerAdView.destroy();
            nativeBannerAdView = null;
        }

        QRApplication application = (QRApplication) getApplication();
        if (application != null) {

            application.disallowAds();
            application.unblockAds();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            handleBackPress();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case REQ_PERMISSION_IMAGELOAD_STORAGE:

                if (grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    showHomeFragment();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getString(R.string.msg_no_storage_read_permission));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {

                    // Duplicates the pick launch in openGallery, so changes to the intent must be
                    // made in both places.
                    Uri externalUri = Uri.parse("content://media/internal/images/media");
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, externalUri);
                    try {
                        startActivityForResult(galleryIntent, REQ_PICK_IMAGE);
                    } catch (Exception ex) {
                        showHomeFragment();
                        showErrorDialog(getResources().getString(R.string.msg_no_gallery_chooser));
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateControls(screenMode);
    }

    /**
     * First step of the banner chain. It shows and sizes the container, attaches a new AdView and
     * requests an ad. A load failure, or an exception during setup, destroys the view and
     * schedules loadSecondaryBannerAd 100 ms later on the UI thread.
     */
    public void loadPrimaryBannerAd() {

        if (isFinishing()) {
            return;
        }

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.lLayout);

        if (lLayout == null) {
            return;
        } else {
            lLayout.setVisibility(View.VISIBLE);
        }

        AdSize adSize = getAdSize();
        ViewGroup.LayoutParams adLayoutParams = lLayout.getLayoutParams();
        // The container height is the adaptive banner height plus 8 px; for a 50 dp banner at
        // density 3.0 that is 150 + 8 = 158 px.
        adLayoutParams.height = adSize.getHeightInPixels(MainFragmentActivity.this) + 8;
        lLayout.setLayoutParams(adLayoutParams);

        try {
            adView = new AdView(MainFragmentActivity.this);

            adView.setAdSize(adSize);

            adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // Clearing the container keeps exactly one banner child in it.
            if (lLayout.getChildCount() > 0) {
                lLayout.removeAllViews();
            }

            lLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {

                    Log.v("QrReader", "B1 Load Fail:" + errorCode.getCode());
                    if (adView != null) {
                        adView.destroy();
                        adView = null;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadSecondaryBannerAd();
                                    }
                                });
                            } catch (Exception ignored) {

                            }

                        }
                    }).start();
                }
            });

            // loadAd is asynchronous; success or failure arrives only through the listener set
            // above.
            adView.loadAd(adRequest);
        } catch (Exception ex) {

            Log.v("QrReader", "B1 Load Exception:" + ex.getMessage());
            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadSecondaryBannerAd();
                            }
                        });
                    } catch (Exception ignored) {

                    }

                }
            }).start();
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner size; for example 1080
     * px at density 2.75 gives 392.7, which the cast truncates to 392 dp.
     */
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        float adWidth = widthPixels / density;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, (int) adWidth);
    }

    /**
     * Changes the mode without rebuilding the toolbar; the new mode is applied to controls at the
     * next updateControls call, for example in onResume.
     */
    public void setScreenMode(int mode) {
        screenMode = mode;
    }

    public void setMenuVisible(boolean bShow) {

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        if (menuLayout != null) {
            menuLayout.setVisibility((bShow) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only modes 0 and 2 have toolbar layouts; any other value leaves the current buttons
     * untouched.
     */
    public void updateControls(int mode) {

        if (mode == 0) {
            showHomeControls();
        } else if (mode == 2) {
            showHistoryControls();
        }
    }

    /**
     * Shows the scanner buttons and hides the history-only ones. It also sets screenMode to 0
     * itself, so the mode and the toolbar always agree.
     */
    private void showHomeControls() {

        screenMode = 0;

        LinearLayout nullLayout1 = (LinearLayout) findViewById(R.id.btnNull1);
        if (nullLayout1 != null) {
            nullLayout1.setVisibility(View.GONE);
        }

        LinearLayout nullLayout2 = (LinearLayout) findViewById(R.id.btnNull2);
        if (nullLayout2 != null) {
            nullLayout2.setVisibility(View.GONE);
        }

        ImageView scanImage = (ImageView) findViewById(R.id.imageScanMode);
        if (scanImage != null) {
            scanImage.setImageResource((qrMode) ? R.drawable.ic_menu_barcode_scan : R.drawable.ic_menu_qrcode_scan);
            scanImage.setOnClickListener(scanModeListener);
        }

        ImageView quesImage = (ImageView) findViewById(R.id.imageQuestionMark);
        if (quesImage != null) {
            quesImage.setVisibility(View.VISIBLE);
            quesImage.setOnClickListener(helpListener);
        }

        ImageView adImage = (ImageView) findViewById(R.id.imageAd);
        if (adImage != null) {
            adImage.setVisibility(View.VISIBLE);
            adImage.setOnClickListener(adPromoListener);

            // The default covers adIcon 5, completing the same mapping used in showAdDialog.
            int iconResId = R.drawable.fa_qrfree_icon;

            if (adIcon == 0) {
                iconResId = R.drawable.fa_flashlight_icon;
            } else if (adIcon == 1) {
                iconResId = R.drawable.fa_compass_icon;
            } else if (adIcon == 2) {
                iconResId = R.drawable.fa_musicplayer_icon;
            } else if (adIcon == 3) {
                iconResId = R.drawable.fa_microscope_icon;
            } else if (adIcon == 4) {
                iconResId = R.drawable.fa_microscopepro_icon;
            }

            adImage.setImageResource(iconResId);
        }

        ImageView flashlightImage = (ImageView) findViewById(R.id.imageFlashlight);
        if (flashlightImage != null) {
            flashlightImage.setVisibility(View.VISIBLE);
            flashlightImage.setOnClickListener(flashlightListener);
            // The icon is reset to flash_on on every rebuild, whatever the camera's torch state is
            // at that moment.
            flashlightImage.setImageResource(R.drawable.ic_menu_flash_on);

            // Once disableFlashlight has cleared the flag, the button stays hidden for the rest of
            // this activity instance.
            if (!flashlightEnabled) {
                flashlightImage.setVisibility(View.GONE);
            }
        }

        ImageView imageImage = (ImageView) findViewById(R.id.imageImage);
        if (imageImage != null) {
            imageImage.setVisibility(View.VISIBLE);
            imageImage.setOnClickListener(imageListener);
        }

        ImageView historyImage = (ImageView) findViewById(R.id.imageHistory);
        if (historyImage != null) {
            historyImage.setVisibility(View.VISIBLE);
            historyImage.setOnClickListener(historyListener);
        }

        ImageView exportImage = (ImageView) findViewById(R.id.imageExport);
        if (exportImage != null) {
            exportImage.setVisibility(View.GONE);
        }

        ImageView favoriteImage = (ImageView) findViewById(R.id.imageFavorite);
        if (favoriteImage != null) {
            favoriteImage.setVisibility(View.GONE);
        }

        ImageView deleteImage = (ImageView) findViewById(R.id.imageDelete);
        if (deleteImage != null) {
            deleteImage.setVisibility(View.GONE);
        }

        ImageView allImage = (ImageView) findViewById(R.id.imageAll);
        if (allImage != null) {
            allImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the history buttons and hides the scanner ones. The favorite and select-all icons are
     * redrawn from their flags, so a rebuilt toolbar keeps showing the current state.
     */
    private void showHistoryControls() {

        screenMode = 2;

        LinearLayout nullLayout1 = (LinearLayout) findViewById(R.id.btnNull1);
        if (nullLayout1 != null) {
            nullLayout1.setVisibility(View.GONE);
        }

        LinearLayout nullLayout2 = (LinearLayout) findViewById(R.id.btnNull2);
        if (nullLayout2 != null) {
            nullLayout2.setVisibility(View.GONE);
        }

        ImageView scanImage = (ImageView) findViewById(R.id.imageScanMode);
        if (scanImage != null) {
            scanImage.setImageResource((qrMode) ? R.drawable.ic_menu_qrcode_scan : R.drawable.ic_menu_barcode_scan);
            scanImage.setOnClickListener(scanModeListener);
        }

        ImageView adImage = (ImageView) findViewById(R.id.imageAd);
        if (adImage != null) {
            adImage.setVisibility(View.GONE);
        }

        ImageView flashlightImage = (ImageView) findViewById(R.id.imageFlashlight);
        if (flashlightImage != null) {
            flashlightImage.setVisibility(View.GONE);
        }

        ImageView imageImage = (ImageView) findViewById(R.id.imageImage);
        if (imageImage != null) {
            imageImage.setVisibility(View.GONE);
        }

        ImageView historyImage = (ImageView) findViewById(R.id.imageHistory);
        if (historyImage != null) {
            historyImage.setVisibility(View.GONE);
        }

        ImageView exportImage = (ImageView) findViewById(R.id.imageExport);
        if (exportImage != null) {
            exportImage.setVisibility(View.VISIBLE);
            exportImage.setOnClickListener(exportListener);
        }

        ImageView favoriteImage = (ImageView) findViewById(R.id.imageFavorite);
        if (favoriteImage != null) {
            favoriteImage.setVisibility(View.VISIBLE);
            favoriteImage.setOnClickListener(favoriteListener);
            favoriteImage.setImageResource((favorite == 0) ? R.drawable.ic_menu_favorite_disable : R.drawable.ic_menu_favorite_enable);
        }

        ImageView deleteImage = (ImageView) findViewById(R.id.imageDelete);
        if (deleteImage != null) {
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.setOnClickListener(deleteListener);
        }

        ImageView allImage = (ImageView) findViewById(R.id.imageAll);
        if (allImage != null) {
            allImage.setVisibility(View.VISIBLE);
            allImage.setOnClickListener(selectAllListener);
            allImage.setImageResource((allSelected == 0) ? R.drawable.ic_menu_all_unselected : R.drawable.ic_menu_all_selected);
        }
    }

    /**
     * Always builds a fresh DecoderFragment. It changes neither screenMode nor the toolbar, so
     * callers set those themselves. commit only schedules the transaction, so a lookup by tag
     * right after this call can still return the old fragment.
     */
    public void showHomeFragment() {

        DecoderFragment decoderFragment = new DecoderFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, decoderFragment, TAG_FRAGMENT);
        fragmentTransaction.commit();
    }

    public void showHistoryFragment() {
        HistoryFragment historyFragment = new HistoryFragment();
        // The filter is set before the transaction, so the new list starts with the current
        // favorites state.
        historyFragment.setShowFavorites(favorite != 0);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, historyFragment, TAG_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * The flag stays false until the activity is created again, because only onCreate sets it back
     * to true.
     */
    public void disableFlashlight() {

        flashlightEnabled = false;

        updateControls(screenMode);
    }

    public int getFavorite() {
        return favorite;
    }

    /**
     * scanCount and showFlag are only carried through here, so savePreferences writes them back
     * unchanged.
     */
    public void loadPreferences() {

        // Missing keys fall back to 0 or false, so on first launch appCount is 0 and the banner
        // stays hidden.
        SharedPreferences preferences = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        scanCount = preferences.getInt("COUNT", 0);
        appCount = preferences.getInt("APPCOUNT", 0);
        rated = preferences.getBoolean("RATEFLAG", false);
        showFlag = preferences.getBoolean("SHOWFLAG", false);
    }

    /**
     * commit writes synchronously, so the rating choice is stored before the finish call that
     * follows it in the exit prompt.
     */
    public void savePreferences() {

        getSharedPreferences("APPDATA", Context.MODE_PRIVATE)
                .edit()
                .putInt("COUNT", scanCount)
                .putInt("APPCOUNT", appCount)
                .putBoolean("RATEFLAG", rated)
                .putBoolean("SHOWFLAG", showFlag)
                .commit();
    }

    /**
     * Clears the flag only; the icon catches up the next time showHistoryControls runs.
     */
    public void resetSelection() {
        allSelected = 0;
    }

    /**
     * Back handling depends on screenMode and on the fragment under TAG_FRAGMENT. In mode 0, a
     * DecoderResultFragment goes back to the scanner and a DecoderFragment exits; any other fragment,
     * such as the BaseFragment placeholder, ignores the key. Modes 2, 50, 100 and 900 always lead
     * back to a list or to the scanner, never out of the app.
     */
    public void handleBackPress() {

        boolean exitFlag = false;

        if (screenMode == 0) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            if (contentFragment != null && contentFragment instanceof DecoderResultFragment) {

                showHomeFragment();
            } else if (contentFragment != null && contentFragment instanceof DecoderFragment) {
                exitFlag = true;
            }
        } else if (screenMode == 2) {

            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

            // A result opened from the history list returns to a new history list; any other
            // fragment in this mode returns to the scanner.
            if (contentFragment != null && contentFragment instanceof DecoderResultFragment) {

                screenMode = 2;
                showHistoryFragment();
            } else {
                screenMode = 0;
                showHomeFragment();
            }
            updateControls(screenMode);
        } else if (screenMode == 900 || screenMode == 100) {

            screenMode = 0;
            showHomeFragment();
            updateControls(screenMode);
        } else if (screenMode == 50) {

            screenMode = 0;
            showHomeFragment();
            updateControls(screenMode);
        }

        if (exitFlag) {

            // APPDATA is read again so the exit decision uses the stored rated and appCount
            // values, not the ones read at creation.
            loadPreferences();

            // Defaults to true, so the prompt is still allowed when no application object is
            // returned.
            boolean exitShowAd = true;

            QRApplication application = (QRApplication) getApplication();
            if (application != null) {

                exitShowAd = application.canShowAds();
            }

            // The prompt appears only while rated is false, appCount is exactly 1 and ads may be
            // shown; for example, appCount 1 with rated false prompts, while appCount 2 finishes
            // at once.
            if (!rated && (appCount == 1)) {

                if (!exitShowAd) {

                    finish();
                    return;
                }

                // The prompt is not cancellable, so one of its three buttons must be pressed, and
                // each of them finishes the activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.r_desc));
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setCancelable(false);
                // "No" marks rated and saves it, so the prompt never returns.
                alertDialogBuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinishing()) {
                            return;
                        }
                        rated = true;
                        savePreferences();
                        dialog.dismiss();
                        finish();
                    }
                });
                // "Later" leaves rated false, so the prompt appears again on the next exit while
                // appCount is still 1.
                alertDialogBuilder.setPositiveButton(getString(R.string.btn_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinishing()) {
                            return;
                        }
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialogBuilder.setNeutralButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinishing()) {
                            return;
                        }
                        // "Yes" stores rated before leaving, then opens the store app URI and
                        // falls back to the store web page when no activity handles the first one.
                        rated = true;
                        savePreferences();
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alertDialogBuilder.show();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Shows a non-cancellable message with a single close button; nothing is shown when the
     * activity is finishing.
     */
    private void showErrorDialog(String sDesc) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(sDesc);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (isFinishing()) {
            return;
        }
        alertDialog.show();
    }

    /**
     * Last step of the banner chain: a house promo inflated into the banner container in place of
     * any earlier child. The headline, icon and install button all open the same store page. Any
     * exception while inflating leaves the container as it was, and its height stays as sized by
     * the previous loader.
     */
    public void showCustomBanner() {

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.lLayout);

        if (lLayout == null) {
            return;
        }

        try {
            LayoutInflater inflater = getLayoutInflater();

            View customBannerView = inflater.inflate(R.layout.custom_banner_content, lLayout, false);

            TextView headlineView = (TextView) customBannerView.findViewById(R.id.app_headline);
            ImageView iconView = (ImageView) customBannerView.findViewById(R.id.app_icon);
            Button installBtn = (Button) customBannerView.findViewById(R.id.app_install);

            if (headlineView != null) {
                headlineView.setText(getString(R.string.text_flashlight));
                headlineView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (isFinishing()) {
                            return;
                        }

                        openMarketPage("tw.dalvomex.flashlight.torch");
                    }
                });
            }
            if (iconView != null) {
                iconView.setImageDrawable(ContextCompat.getDrawable(MainFragmentActivity.this, R.drawable.fa_flashlight_icon));
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (isFinishing()) {
                            return;
                        }

                        openMarketPage("tw.dalvomex.flashlight.torch");
                    }
                });
            }
            if (installBtn != null) {
                installBtn.setText(getString(R.string.btn_install));
                installBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (isFinishing()) {
                            return;
                        }

                        openMarketPage("tw.dalvomex.flashlight.torch");
                    }
                });
            }

            if (customBannerView.getParent() != null) {
                ((ViewGroup) customBannerView.getParent()).removeView(customBannerView);
            }

            lLayout.removeAllViews();

            lLayout.addView(customBannerView);
        } catch (Exception ex) {

        }
    }

    /**
     * Tries the store app URI first and falls back to the store web page when no activity handles
     * it.
     */
    private void openMarketPage(String packageName) {

        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Second step of the banner chain, reached only from loadPrimaryBannerAd, so the container is
     * already visible. It repeats the sizing and attach steps with the second ad unit, and on a
     * failed load or setup exception it schedules showCustomBanner 100 ms later.
     */
    public void loadSecondaryBannerAd() {

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.lLayout);

        if (lLayout == null) {
            return;
        }

        AdSize adSize = getAdSize();
        ViewGroup.LayoutParams adLayoutParams = lLayout.getLayoutParams();
        adLayoutParams.height = adSize.getHeightInPixels(MainFragmentActivity.this) + 8;
        lLayout.setLayoutParams(adLayoutParams);

        try {
            // The earlier banner view was destroyed and nulled before this step was scheduled, so
            // the field can be overwritten.
            adView = new AdView(MainFragmentActivity.this);

            adView.setAdSize(adSize);

            adView.setAdUnitId("ca-app-pub-0000000000000000/2222222222");

            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            if (lLayout.getChildCount() > 0) {
                lLayout.removeAllViews();
            }

            lLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {

                    Log.v("QrReader", "B2 Load Fail:" + errorCode.getCode());
                    if (adView != null) {
                        adView.destroy();
                        adView = null;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCustomBanner();
                                    }
                                });
                            } catch (Exception ignored) {

                            }

                        }
                    }).start();
                }
            });

            adView.loadAd(adRequest);
        } catch (Exception ex) {

            Log.v("QrReader", "B2 Load Exception:" + ex.getMessage());
            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCustomBanner();
                            }
                        });
                    } catch (Exception ignored) {

                    }

                }
            }).start();
        }
    }
}
