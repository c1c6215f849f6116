/*
 * Shows a single decoded barcode, offers actions chosen by its parsed type, and can encode the
 * text again into a PNG for sharing. setResultData hands over the raw ZXing Result, its
 * ParsedResult, an ad flag and an optional preview bitmap. onResume checks them, reads APPCOUNT
 * from preferences and, on the first resume after onCreate, calls populateResult. populateResult
 * fills the text and type icon, starts the history save and link checks on background threads, and
 * stores an ACTION_* integer as the tag of each button; actionClickListener reads that tag to pick
 * the handler. The share action writes the image through createBarcodeBitmap into the external
 * cache and passes the file to shareQrImage, either directly or through the preview dialog from
 * showShareDialog, and onDestroy cancels the most recent URL check task and releases the ad
 * objects held in the fields.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.VINParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.google.zxing.client.result.ParsedResult;

/**
 * Shows one decoded barcode: the type icon, the text, and a third action button chosen by result
 * type. It can also encode the text again as an image for sharing. setResultData must supply the
 * data before onResume runs, or the fragment leaves for the main or history screen.
 */
public class DecoderResultFragment extends Fragment
{
    // action tags stored on the result buttons
    private static final int ACTION_EMAIL = 100;
    /**
     * The codes only need to be distinct. They are boxed into view tags and compared after
     * unboxing in actionClickListener, so a new action needs a constant, a tag set in
     * populateResult and a branch in the listener.
     */
    private static final int ACTION_ADD_CONTACT = 200;
    private static final int ACTION_SMS = 300;
    private static final int ACTION_PHONE = 400;
    private static final int ACTION_URI = 500;
    /**
     * Used for plain text that holds "://" after index 3. Its handler cuts the link out of the
     * surrounding text, unlike ACTION_URI, which opens the whole displayed text.
     */
    private static final int ACTION_TEXT_LINK = 501;
    private static final int ACTION_WIFI = 600;
    private static final int ACTION_COPY = 700;
    private static final int ACTION_BOOK_SEARCH = 800;
    private static final int ACTION_PRODUCT_SEARCH = 900;
    private static final int ACTION_GEO = 1000;
    private static final int ACTION_ADDRESS = 1100;
    /**
     * Button 5 carries ACTION_SHARE_QR when external cache storage exists. Otherwise
     * populateResult hides it and retags it ACTION_CONTINUE, which leaves the screen the same way
     * as the close icon.
     */
    private static final int ACTION_SHARE_QR = 1300;
    private static final int ACTION_CONTINUE = 1400;
    private static final int ACTION_CALENDAR = 1500;
    private static final int ACTION_SHARE_TEXT = 1600;
    private static final int ACTION_NONE = 1700;
    private static final int ACTION_WEB_SEARCH = 1800;
    private static final int ACTION_VIN = 1900;

    // hold the activity
    protected FragmentActivity activity;

    /**
     * Supplies the type name and the display text; onResume leaves the screen when it or its type
     * is null.
     */
    private ParsedResult scanResult;
    private View rootView;
    /**
     * Stays true until setResultData replaces it. When true, leaving goes to the main screen, the
     * application gets allowAds, and the history save and HTTP probe threads run; when false,
     * leaving goes to history and those steps are skipped.
     */
    private boolean showAds = true;
    /**
     * Released in onDestroy when non-null, together with nativeAdView.
     */
    private NativeAd nativeAd = null;
    private NativeAdView nativeAdView = null;
    /**
     * Optional preview from setResultData; when it is null, onResume hides layoutQRImage instead
     * of showing the image.
     */
    private Bitmap qrBitmap;
    /**
     * Set false by onCreate and true by the first onResume that has all the data, so the one-time
     * setup runs once per created fragment.
     */
    private boolean initialized;
    /**
     * Destroyed when the share dialog is dismissed, unless the activity is finishing, and again in
     * onDestroy.
     */
    private AdView adView;
    /**
     * Reloaded from APPCOUNT on every onResume; only a value of exactly 1 makes the share action
     * skip the preview dialog.
     */
    private int appCount;

    /**
     * Raw ZXing result. Its text is what gets encoded again, saved to history and looked up in the
     * history cache, and its format picks the encoder format and the product-search branch.
     */
    private Result barcodeResult;
    /**
     * Parsed again from barcodeResult in populateResult, independently of scanResult. The GEO,
     * ISBN and VIN handlers cast it to the matching ParsedResult subclass, so they rely on
     * scanResult's type agreeing with what ResultParser returns for barcodeResult.
     */
    private ParsedResult parsedResult;
    /**
     * Created afresh in every populateResult call and then used from the history save thread.
     */
    private HistoryCache historyCache;
    /**
     * String form of scanResult's type. populateResult and the phone handler compare it with
     * literal names such as "URI" and "ADDRESSBOOK", so those names must match the enum constant
     * names exactly.
     */
    private String resultType;

    /**
     * Kept so onDestroy can cancel it. Each startUrlCheck call replaces it, so only the latest task can
     * be cancelled.
     */
    private AsyncTask<String, Void, String> urlCheckTask;

    /**
     * Starts an asynchronous check of the link. The verdict arrives through urlCheckListener,
     * which can mark textAction3 so that ACTION_URI shows a warning before it opens the link.
     */
    private void startUrlCheck(String urlToCheck)
    {
        urlCheckTask = new UrlCheckTask(activity, urlCheckListener);
        urlCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlToCheck);   // same as .execute(), except it allows to run several threads
    }

    /**
     * Encodes the scanned text again as a barcode image and saves it as PNG.
     *
     * @param outputFilePath path of the PNG file to write
     * @return the barcode bitmap, or null on failure
     */
    private Bitmap createBarcodeBitmap(String outputFilePath)
    {
        // Encodes the raw barcode text, not the trimmed or contact-formatted text shown on screen.
        String content = barcodeResult.getText();

        Bitmap bitmap = null;

        try
        {
            if (content != null)
            {
                Map<EncodeHintType, Object> hintsMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                // ZXing reads the error correction hint differently per format: for Aztec an
                // Integer taken as a minimum percentage of correction words, for PDF417 an Integer
                // level, and for the other formats an ErrorCorrectionLevel. A value of the wrong
                // kind for the format can make the writer fail.
                if (barcodeResult.getBarcodeFormat().equals(BarcodeFormat.AZTEC))
                {
                    hintsMap.put(EncodeHintType.ERROR_CORRECTION, 33);
                }
                else if (barcodeResult.getBarcodeFormat().equals(BarcodeFormat.PDF_417))
                {
                    hintsMap.put(EncodeHintType.ERROR_CORRECTION, 2);
                }
                else
                {
                    hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                }
                // A character set is added only when a character above U+00FF appears. For
                // example, Chinese text gets "UTF-8", while "café" (é is U+00E9) leaves the
                // writer's default in place.
                String cs = guessEncoding(content);
                if (cs != null)
                {
                    hintsMap.put(EncodeHintType.CHARACTER_SET, cs);
                }

                // get a bitmap of the barcode
                BitMatrix byteMatrix = null;

                BarcodeFormat barCodeFormat = barcodeResult.getBarcodeFormat();

                // fall back to CODE_128 when the text has characters CODE_93 cannot encode
                if (barCodeFormat.equals(BarcodeFormat.CODE_93))
                {
                    // Any single character outside allowedChars switches the format. For example,
                    // "AB-12" stays CODE_93, while "A_1" becomes CODE_128 at the underscore. The
                    // loop does not stop early, so later characters only repeat the same
                    // assignment.
                    for (int i = 0; i < content.length(); i++)
                    {
                        String allowedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*";
                        if (allowedChars.indexOf(content.charAt(i)) == -1)
                        {
                            barCodeFormat = BarcodeFormat.CODE_128;
                        }
                    }

                }

                // These are requested sizes only: 200 by 200 for the square 2D formats and 200 by
                // 50 for all others. The writer may return a larger matrix, which is why the
                // bitmap below takes its size from byteMatrix.
                int width = 200;
                int height = (barCodeFormat.equals(BarcodeFormat.QR_CODE) || barCodeFormat.equals(BarcodeFormat.DATA_MATRIX) ||
                        barCodeFormat.equals(
                                BarcodeFormat.AZTEC) || barCodeFormat.equals(BarcodeFormat.MAXICODE)) ? 200 : 50;

                // Throws WriterException or IllegalArgumentException for content the chosen format
                // cannot hold. Both cases end in the catch blocks with an error dialog and a null
                // return.
                byteMatrix = new MultiFormatWriter().encode(content, barCodeFormat, width, height, hintsMap);

                int qrSizeWidth = byteMatrix.getWidth();
                int qrSizeHeight = byteMatrix.getHeight();
                // Row-major pixel buffer: pixel (x, y) sits at index y * width + x, so in a 200 by
                // 200 matrix the pixel at (5, 2) is index 405.
                int[] pixels = new int[qrSizeWidth * qrSizeHeight];
                for (int y = 0; y < qrSizeHeight; y++)
                {
                    int offset = y * qrSizeWidth;
                    for (int x = 0; x < qrSizeWidth; x++)
                    {
                        pixels[offset + x] = byteMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }

                bitmap = Bitmap.createBitmap(qrSizeWidth, qrSizeHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, qrSizeWidth, 0, 0, qrSizeWidth, qrSizeHeight);

                if (bitmap == null)
                    showErrorDialog(activity.getString(R.string.gen_msg_qrcode_exception));
            }
            else
            {
                showErrorDialog(activity.getString(R.string.gen_msg_qrcode_fail));
            }
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException and WriterException get different messages; any other
            // exception gets the same message as the illegal-argument case.
            showErrorDialog(activity.getString(R.string.gen_msg_qrcode_fail));
        }
        catch (WriterException e)
        {
            showErrorDialog(activity.getString(R.string.gen_msg_qrcode_exception));
        }
        catch (Exception ex)
        {
            showErrorDialog(activity.getString(R.string.gen_msg_qrcode_fail));
        }

        // Each failure above has already shown its own dialog, so callers only need to check for
        // null.
        if (bitmap == null)
            return null; // error

        // delete the old file
        File dstFile = new File(outputFilePath);
        // Removes any PNG left from an earlier share. The file name depends only on the result
        // type, so all scans of the same type reuse one path.
        dstFile.delete();

        FileOutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(outputFilePath);
            // PNG is lossless, so the quality value of 100 has no effect. A write failure shows a
            // dialog and returns null even though the bitmap was built.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showErrorDialog(activity.getString(R.string.gen_msg_qrcode_fail));
            return null;
        }
        finally
        {
            // Closes the stream on both the success and the failure path. A failing close is only
            // logged, and the bitmap is still returned.
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    // returns "UTF-8" when the text has characters outside Latin-1, else null
    private static String guessEncoding(CharSequence contents)
    {
        for (int i = 0; i < contents.length(); i++)
        {
            if (contents.charAt(i) > '\u00ff')
            {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Fills the screen from scanResult and tags the buttons. hasExt says whether external cache
     * storage exists, which the share action needs for its PNG file. Button 1 always gets web
     * search and button 4 always gets copy. Button 3 and the type icon come from one branch chosen
     * by resultType, with a format-based fallback for one-dimensional barcodes, and at the end
     * textAction3 gets the matching label.
     */
    private void populateResult(boolean hasExt)
    {
        ((TextView) rootView.findViewById(R.id.type_text_view)).setText(scanResult.getType().toString());

        resultType = scanResult.getType().toString();

        this.parsedResult = ResultParser.parseResult(barcodeResult);

        CharSequence displayContents = scanResult.getDisplayResult();
        TextView tvValue = (TextView) rootView.findViewById(R.id.contents_text_view);

        // Shown trimmed. The copy, search, URI, phone and share handlers later read this view
        // rather than scanResult, so whatever text is set here is what they act on.
        tvValue.setText(displayContents.toString().trim());

        // allowAds is called on every populateResult while showAds is set; the HTTP probe further
        // down can later call blockAds on the same application.
        if (showAds)
        {
            QRApplication app = (QRApplication) activity.getApplication();

            if (app != null)
            {
                app.allowAds();

            }
        }

        // save in history
        historyCache = new HistoryCache(activity);

        // The save is skipped when the raw barcode text is already in history, so a result shown
        // twice is stored once. It stores the raw result with its type name and the text read from
        // the contents view.
        if (showAds && historyCache != null)
        {
            // execute the save in a separate thread
            Thread historySaveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!historyCache.contains(barcodeResult.getText()))
                    {
                        TextView tvValue = (TextView) rootView.findViewById(R.id.contents_text_view);
                        historyCache.add(barcodeResult, resultType, tvValue.getText().toString());
                    }
                }
            });

            // don't block the thread
            historySaveThread.start();
        }

        // Button 2 is not touched here. Only buttons 1, 3, 4 and 5 get the shared listener, which
        // dispatches on each button's tag.
        final ImageButton btnAction1 = (ImageButton)rootView.findViewById(R.id.btnAction1);
        final ImageButton btnAction3 = (ImageButton)rootView.findViewById(R.id.btnAction3);
        final ImageButton btnAction4 = (ImageButton)rootView.findViewById(R.id.btnAction4);
        final ImageButton btnAction5 = (ImageButton)rootView.findViewById(R.id.btnAction5);

        btnAction1.setOnClickListener(actionClickListener);
        btnAction3.setOnClickListener(actionClickListener);
        btnAction4.setOnClickListener(actionClickListener);
        btnAction5.setOnClickListener(actionClickListener);

        // Stays empty unless a branch sets it while textAction3 exists; it is written to
        // textAction3 after the branches.
        String btnText = "";
        TextView tvAction3 = (TextView)rootView.findViewById(R.id.textAction3);
        final LinearLayout layoutAction3 = (LinearLayout)rootView.findViewById(R.id.layoutAction3);

        // this is qr code image type icon
        ImageView iv = (ImageView)rootView.findViewById(R.id.imageQRType);

        btnAction5.setVisibility(View.VISIBLE);
        btnAction5.setTag(ACTION_SHARE_QR);

        // Without external cache storage getCacheFilePath has no directory to use, so the share
        // button and its label are hidden and the tag is switched to ACTION_CONTINUE.
        if (!hasExt)
        {
            btnAction5.setVisibility(View.GONE);
            btnAction5.setTag(ACTION_CONTINUE);

            TextView tvLabel5 = (TextView)rootView.findViewById(R.id.textAction5);
            if (tvLabel5 != null)
            {
                tvLabel5.setVisibility(View.GONE);
            }

        }

        btnAction4.setVisibility(View.VISIBLE);
        btnAction4.setTag(ACTION_COPY);

        btnAction1.setVisibility(View.VISIBLE);
        btnAction1.setTag(ACTION_WEB_SEARCH);

        if (tvAction3 != null)
        {
            tvAction3.setText(activity.getString(R.string.text_empty_string));
        }

        // Contacts are handled in the else part at the end. All other types go through this chain,
        // where the first matching test wins.
        if (!resultType.equals("ADDRESSBOOK"))
        {
            // Each branch does the same steps. It shows button 3 and stores one ACTION_* code on
            // the button, its label and its layout, so a tap on any of the three dispatches the
            // same way. It then sets the button and type icons and picks the label string.
            if (resultType.equals("EMAIL_ADDRESS"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_EMAIL);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_EMAIL);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_EMAIL);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_email);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_email);
                    iv.setBackgroundResource(R.drawable.border_result_type_email);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_email);
                }
            }
            else if (resultType.equals("ISBN"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_BOOK_SEARCH);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_BOOK_SEARCH);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_BOOK_SEARCH);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_book_search);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_isbn);
                    iv.setBackgroundResource(R.drawable.border_result_type_isbn);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_booksearch);
                }
            }
            else if (resultType.equals("VIN"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_VIN);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_VIN);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_VIN);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_vin);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_vin);
                    iv.setBackgroundResource(R.drawable.border_result_type_vin);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_vinsearch);
                }
            }
            else if (resultType.equals("PRODUCT") || barcodeResult.getBarcodeFormat() == BarcodeFormat
                .CODE_128 || barcodeResult.getBarcodeFormat() == BarcodeFormat.CODE_39 ||
                    barcodeResult.getBarcodeFormat() == BarcodeFormat.CODE_93 || barcodeResult.getBarcodeFormat() == BarcodeFormat.EAN_8 ||
                    barcodeResult.getBarcodeFormat() == BarcodeFormat.EAN_13 || barcodeResult.getBarcodeFormat() == BarcodeFormat.RSS_14 ||
                    barcodeResult.getBarcodeFormat() == BarcodeFormat.RSS_EXPANDED ||
                    barcodeResult.getBarcodeFormat() == BarcodeFormat.UPC_A || barcodeResult.getBarcodeFormat() == BarcodeFormat.UPC_E ||
                    barcodeResult.getBarcodeFormat() == BarcodeFormat.UPC_EAN_EXTENSION || barcodeResult.getBarcodeFormat() == BarcodeFormat.ITF

                    || barcodeResult.getBarcodeFormat() == BarcodeFormat.CODABAR)
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_PRODUCT_SEARCH);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_PRODUCT_SEARCH);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_PRODUCT_SEARCH);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_product_search);

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_productsearch);
                }

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_product);
                    iv.setBackgroundResource(R.drawable.border_result_type_product);
                }
            }
            else if (resultType.equals("URI"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_URI);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_URI);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_URI);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_uri);

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_link);
                }

                if (tvAction3 != null)
                {
                    // Clears any "malware" mark left in the hint. onCheckFinished may set it again
                    // once the check for this link finishes.
                    tvAction3.setHint("");
                }

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_uri);
                    iv.setBackgroundResource(R.drawable.border_result_type_uri);
                }

                // The trimmed display text is what gets checked here and what ACTION_URI later
                // opens, so both act on the same string.
                final String uri = displayContents.toString().trim();

                // 檢查網址好不好，若有問題，就顯示警告
                startUrlCheck(uri);

                // The HTTP probe runs only with showAds and an http or https scheme, while the
                // startUrlCheck call above runs for every URI result.
                if (showAds && (uri.startsWith("http:") || uri.startsWith("https:")))
                {
                    // make an URL connection to see whether the link answers
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try
                            {
                                URL obj = new URL(uri);
                                HttpURLConnection con;
                                HttpsURLConnection httpsUrlConnection;
                                int responseCode = 0;

                                // An https link opens an HttpsURLConnection with the default SSL
                                // socket factory set explicitly; any other link uses a plain
                                // HttpURLConnection. Connecting and reading the response code
                                // happen on this worker thread, so a slow host does not hold up
                                // the UI.
                                if (uri.startsWith("https:"))
                                {
                                    httpsUrlConnection = (HttpsURLConnection)obj.openConnection();
                                    SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                                    httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
                                    httpsUrlConnection.connect();
                                    responseCode = httpsUrlConnection.getResponseCode();
                                }
                                else
                                {
                                    con = (HttpURLConnection)obj.openConnection();
                                    con.connect();
                                    responseCode = con.getResponseCode();

                                }

                                // Only 404 and 500 call blockAds. Any other code, such as 200, 301
                                // or 403, leaves the ad state as allowAds set it. Any exception,
                                // for example an unknown host or a refused connection, also calls
                                // blockAds.
                                if (responseCode == 404)
                                {
                                    Log.v("QRDecode", "response code is not 200:" + responseCode);
                                    QRApplication app = (QRApplication) activity.getApplication();

                                    if (app != null)
                                    {
                                        app.blockAds();

                                    }
                                }
                                else if (responseCode == 500)
                                {
                                    Log.v("QRDecode", "response code is not 200:" + responseCode);
                                    QRApplication app = (QRApplication) activity.getApplication();
                                    if (app != null)
                                    {
                                        app.blockAds();

                                    }
                                }
                            }
                            catch (Exception e2)
                            {
                                Log.v("QRDecode", "http exception:" + e2.getMessage());
                                QRApplication app = (QRApplication) activity.getApplication();
                                if (app != null)
                                {
                                    app.blockAds();
                                }
                            }

                        }   // public void run()
                    });

                    // don't block the thread
                    t.start();
                }
            }
            else if (resultType.equals("WIFI"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_WIFI);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_WIFI);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_WIFI);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_wifi);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_wifi);
                    iv.setBackgroundResource(R.drawable.border_result_type_wifi);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_wifi);
                }
            }
            else if (resultType.equals("GEO"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_GEO);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_GEO);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_GEO);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_map);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_geo);
                    iv.setBackgroundResource(R.drawable.border_result_type_geo);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_openmap);
                }
            }
            else if (resultType.equals("TEL"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_PHONE);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_PHONE);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_PHONE);
                }
                btnAction3.setImageResource(R.drawable.ic_result_button_tel);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_tel);
                    iv.setBackgroundResource(R.drawable.border_result_type_tel);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_phone);
                }
            }
            else if (resultType.equals("SMS"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_SMS);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_SMS);
                }

                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_SMS);
                }

                btnAction3.setImageResource(R.drawable.ic_result_button_sms);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_sms);
                    iv.setBackgroundResource(R.drawable.border_result_type_sms);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_message);
                }
            }
            else if (resultType.equals("CALENDAR"))
            {
                btnAction3.setVisibility(View.VISIBLE);
                btnAction3.setTag(ACTION_CALENDAR);
                if (tvAction3 != null)
                {
                    tvAction3.setTag(ACTION_CALENDAR);
                }
                if (layoutAction3 != null)
                {
                    layoutAction3.setTag(ACTION_CALENDAR);
                }
                btnAction3.setImageResource(R.drawable.ic_result_button_email);

                if (iv != null)
                {
                    iv.setImageResource(R.drawable.ic_result_type_calendar);
                    iv.setBackgroundResource(R.drawable.border_result_type_calendar);
                }

                if (tvAction3 != null)
                {
                    btnText = activity.getString(R.string.btn_email);
                }
            }
            else
            {
                // check if there is a link in text
                String displayText = displayContents.toString();
                int linkIndex = displayText.indexOf("://");
                btnAction3.setVisibility(View.VISIBLE);
                if (linkIndex > 3)
                {
                    btnAction3.setTag(ACTION_TEXT_LINK);
                    if (tvAction3 != null)
                    {
                        tvAction3.setTag(ACTION_TEXT_LINK);
                    }

                    if (layoutAction3 != null)
                    {
                        layoutAction3.setTag(ACTION_TEXT_LINK);
                    }

                    btnAction3.setImageResource(R.drawable.ic_result_button_uri);

                    if (iv != null)
                    {
                        iv.setImageResource(R.drawable.ic_result_type_uri);
                        iv.setBackgroundResource(R.drawable.border_result_type_uri);
                    }

                    if (tvAction3 != null)
                    {
                        btnText = activity.getString(R.string.btn_link);
                    }
                }
                else
                {
                    // Plain text without such a link gets product search, shown with the text
                    // icon.
                    btnAction3.setTag(ACTION_PRODUCT_SEARCH);
                    if (tvAction3 != null)
                    {
                        tvAction3.setTag(ACTION_PRODUCT_SEARCH);
                    }
                    if (layoutAction3 != null)
                    {
                        layoutAction3.setTag(ACTION_PRODUCT_SEARCH);
                    }

                    btnAction3.setImageResource(R.drawable.ic_result_button_product_search);

                    if (iv != null)
                    {
                        iv.setImageResource(R.drawable.ic_result_type_text);
                        iv.setBackgroundResource(R.drawable.border_result_type_text);
                    }

                    if (tvAction3 != null)
                    {
                        btnText = activity.getString(R.string.btn_productsearch);
                    }
                }
            }
        }
        else
        {
            // load parsed contact
            tvValue.setText(new AdHelper(getActivity()).formatContact(parsedResult).toString());

            // The formatted contact replaces the trimmed display text set earlier, so copy, search
            // and share act on the contact text.
            btnAction3.setVisibility(View.VISIBLE);
            btnAction3.setTag(ACTION_ADD_CONTACT);
            if (tvAction3 != null)
            {
                tvAction3.setTag(ACTION_ADD_CONTACT);
            }
            if (layoutAction3 != null)
            {
                layoutAction3.setTag(ACTION_ADD_CONTACT);
            }

            btnAction3.setImageResource(R.drawable.ic_result_button_addcontact);

            if (iv != null)
            {
                iv.setImageResource(R.drawable.ic_result_type_addcontact);
                iv.setBackgroundResource(R.drawable.border_result_type_addcontact);
            }

            if (tvAction3 != null)
            {
                btnText = activity.getString(R.string.btn_contact);
            }
        }

        // Written once after the branches, so the label is the one chosen by the branch that ran.
        if (tvAction3 != null)
        {
            tvAction3.setText(btnText);
        }
   }

    /**
     * Shared by the result buttons and, in portrait, by textAction3 and layoutAction3. It unboxes
     * the view's Integer tag and runs the matching action. Views without a tag are ignored, and
     * ACTION_CONTINUE and ACTION_NONE return before any action runs. Many actions read
     * contents_text_view, so they use the displayed text rather than the raw barcode text.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener()
    {
       @Override
        public void onClick(View v)
       {

           if (v == null || v.getTag() == null) return;

           // As with the close icon, the target screen depends on showAds.
           if (((Integer)v.getTag()) == ACTION_CONTINUE)
           {
               if (showAds)
               {
                   openMainScreen();
               }
               else
               {
                   openHistoryScreen();
               }
               return;
           }
           else if (((Integer)v.getTag()) == ACTION_NONE)
           {
               return;
           }

           if (((Integer)v.getTag()) == ACTION_ADD_CONTACT)
           {
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.addContact(parsedResult);
           }
           else if (((Integer)v.getTag()) == ACTION_EMAIL)
           {
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.sendEmail(parsedResult);
           }
           else if (((Integer)v.getTag()) == ACTION_PRODUCT_SEARCH || ((Integer)v.getTag()) == ACTION_WEB_SEARCH)
           {
               final String contents = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();
               // Product and web search both use the text as shown, encoded, and the domain comes
               // from LocaleDomains.
               String uri = "http://www.google." + LocaleDomains.getProductSearchDomain(getActivity()) + "/m/products?q=" + Uri.encode(contents);
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openUrl(uri);
           }
           else if (((Integer)v.getTag()) == ACTION_URI)
           {
               String url = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();
               TextView tvInfo = (TextView) rootView.findViewById(R.id.textAction3);

               // urlCheckListener sets the hint to "malware". If the check has not finished yet,
               // the hint is still empty and the link opens without a warning.
               if (tvInfo != null && tvInfo.getHint() != null)
               {
                   if (tvInfo.getHint().equals("malware"))
                   {
                       showUnsafeUrlDialog(url);
                       return;
                   }
               }
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openUrl(url);
           }
           else if (((Integer)v.getTag()) == ACTION_TEXT_LINK)
           {
               // extract the link that is embedded in the text
               String text = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();
               int linkIndex = text.indexOf("://");
               String scheme = "";

               for (int i = linkIndex - 1; i >= 0; i--)
               {
                   char c = text.charAt(i);
                   if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) break;
                   scheme = c + scheme;
               }

               // No usable link: "://" is missing or too early (index 3 or less), or no letter or
               // digit comes before it, as in "x ://y". In that case the whole text is passed to
               // openUrl.
               if (linkIndex <= 3 || scheme.equals(""))
               {
                   new AdHelper(getActivity()).openUrl(text);
                   return;
               }

               String url = scheme.toLowerCase() + "://";
               for (int i = linkIndex + 3; i < text.length(); i++)
               {
                   char c = text.charAt(i);
                   if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                           || "%$-_/\\.,+!*&()?=".indexOf(c) >= 0)) break;
                   url = url + c;
               }

               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openUrl(url);
           }
           else if (((Integer)v.getTag()) == ACTION_WIFI)
           {
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.connectWifi(parsedResult, "Connect to WIFI...");
           }
           else if (((Integer)v.getTag()) == ACTION_GEO)
           {
               // Relies on parsedResult being a GeoParsedResult. The coordinates go into both the
               // geo URI and the query, for example "geo:25.0,121.5?q=25.0,121.5".
               GeoParsedResult geoData = (GeoParsedResult)parsedResult;

               String uri = "geo:" + geoData.getLatitude() + "," + geoData.getLongitude() + "?q=" + geoData.getLatitude() + "," + geoData.getLongitude();
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openMap(uri);
           }
           else if (((Integer)v.getTag()) == ACTION_ADDRESS)
           {
               AdHelper adHelper = new AdHelper(getActivity());
               String address  = adHelper.getAddress(parsedResult);
               if (address == null || address.equals("")) return;

               // Spaces become '+', and other characters pass unencoded into the geo query; an
               // empty or null address does nothing.
               String uri = "geo:0,0?q=" + address.replace(' ', '+');

               adHelper.openUrl(uri);
           }
           else if (((Integer)v.getTag()) == ACTION_SMS)
           {
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.sendSms(parsedResult);
           }
           else if (((Integer)v.getTag()) == ACTION_PHONE)
           {
               // For contacts the number comes from the parsed contact, and nothing happens when
               // it is empty. Otherwise the displayed text itself is passed to callNumber.
               if (resultType.equals("ADDRESSBOOK"))
               {
                   AdHelper adHelper = new AdHelper(getActivity());
                   String tel  = adHelper.getPhoneNumber(parsedResult);

                   if (tel != null && !tel.equals(""))
                   {
                       adHelper.callNumber(tel);
                   }
                   return;
               }

               String tel = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();
               new AdHelper(getActivity()).callNumber(tel);
           }
           else if (((Integer)v.getTag()) == ACTION_BOOK_SEARCH)
           {
               // The cast relies on the ISBN branch in populateResult. The ISBN is appended right
               // after "isbn", for example vid=isbn9780306406157.
               ISBNParsedResult isbnResult = (ISBNParsedResult)parsedResult;
               String uri = "http://books.google." + LocaleDomains.getBookSearchDomain(getActivity()) +
                       "/books?vid=isbn" + isbnResult.getISBN();

               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openUrl(uri);
           }
           else if (((Integer)v.getTag()) == ACTION_VIN)
           {
               // The cast relies on the VIN branch in populateResult; the VIN is appended
               // unencoded as the vin parameter.
               VINParsedResult vinResult = (VINParsedResult)parsedResult;
               String uri = "https://www.vincheckpro.com//aff-results?&owner=true&vin=" + vinResult.getVIN();
               AdHelper adHelper = new AdHelper(getActivity());
               adHelper.openUrl(uri);
           }
           else if (((Integer)v.getTag()) == ACTION_COPY)
           {
               // copy contents to clipboard
               TextView tvValue = (TextView) rootView.findViewById(R.id.contents_text_view);

               Activity hostActivity = getActivity();
               // Uses the text-only setText of android.content.ClipboardManager; the toast
               // confirms the copy.
               ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
               clipboard.setText(tvValue.getText().toString());

               Toast.makeText(getActivity(), R.string.msg_copy_to_clipboard, Toast.LENGTH_LONG).show();
           }
           else if (((Integer)v.getTag()) == ACTION_SHARE_TEXT)
           {
               String contents = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();
               new AdHelper(getActivity()).shareText("", contents);
           }
           else if (((Integer)v.getTag()) == ACTION_CALENDAR)
           {
               String text = ((TextView) rootView.findViewById(R.id.contents_text_view)).getText().toString();

               int indexOfAt = text.indexOf("@");

               String emailAddress = "";
               if (indexOfAt > 0)
               {
                   String localPart = "";
                   String domainPart = "";

                   for (int i = indexOfAt-1; i >= 0; i--)
                   {
                       if (text.charAt(i) == '\n' ||
                               text.charAt(i) == ' ' ||
                               text.charAt(i) == '"' ||
                               text.charAt(i) == '\'' ||
                               text.charAt(i) == '{' ||
                               text.charAt(i) == '[' ) break;
                       localPart = text.charAt(i) + localPart;
                   }

                   for (int i = indexOfAt; i < text.length(); i++)
                   {
                       if (text.charAt(i) == '\n' ||
                               text.charAt(i) == ' ' ||
                               text.charAt(i) == '"' ||
                               text.charAt(i) == '\'' ||
                               text.charAt(i) == '}' ||
                               text.charAt(i) == ']' ) break;

                       domainPart = domainPart + text.charAt(i);
                   }

                   if (!localPart.equals("") && !domainPart.equals(""))
                   {
                       emailAddress = localPart + domainPart;
                   }

               }

               new AdHelper(getActivity()).composeEmail(emailAddress, "", text);
           }
           else if (((Integer)v.getTag()) == ACTION_SHARE_QR)
           {
               // recreate the qr image
               TextView tvValue = (TextView) rootView.findViewById(R.id.contents_text_view);
               String messageBody = tvValue.getText().toString();

               // One file per result type, for example "URIQR.png" in the external cache;
               // createBarcodeBitmap deletes and rewrites it on each share.
               String outputFilePath = getCacheFilePath((resultType + "QR.png"));
               Bitmap genQRbitmap = createBarcodeBitmap(outputFilePath);

               if (genQRbitmap == null) return;

               // With APPCOUNT exactly 1 the file goes straight to the chooser; any other value
               // first shows the preview dialog with a Share button.
               if (appCount == 1)
               {
                   shareQrImage(outputFilePath, "", messageBody);
               }
               else
               {
                   showShareDialog(outputFilePath, genQRbitmap, "Share", messageBody);
               }
           }
       }
    };

    /**
     * Shows a full-screen, non-cancellable preview of the generated bitmap with Share and Close
     * buttons. Share dismisses the dialog and calls shareQrImage with the same file, subject and
     * text. If the layout has no adLayout container, the method returns before showing anything
     * and no share happens.
     */
    private void showShareDialog(final String filePath, Bitmap bitmap, final String subject, final String text)
    {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_qr);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dismiss listener releases adView, unless the activity is already finishing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (activity.isFinishing()) return;

                if (adView != null)
                {
                    adView.destroy();
                    adView = null;
                }
            }
        });

        FrameLayout layout = (FrameLayout) dialog.findViewById(R.id.adLayout);
        final Button btnShare = (Button) dialog.findViewById(R.id.shareBtn);
        final Button btnClose = (Button) dialog.findViewById(R.id.closeBtn);

        if (layout == null) return;

        dialog.show();

        ImageView iv = (ImageView) dialog.findViewById(R.id.imageQRcode);
        if (iv != null)
        {
            iv.setImageBitmap(bitmap);
        }

        if (btnShare != null)
        {
            // Both buttons start invisible. The thread below reveals them about 100 ms after show
            // by posting the change to the UI thread, so a tap cannot reach them before then.
            btnShare.setVisibility(View.INVISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    shareQrImage(filePath, subject, text);
                }
            });
        }

        if (btnClose != null)
        {
            btnClose.setVisibility(View.INVISIBLE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        // show the buttons shortly after the dialog appears
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The sleep runs on a separate thread so the UI thread is not blocked. If the
                    // thread is interrupted, the exception is swallowed and the buttons stay
                    // invisible.
                    Thread.sleep(100L);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (btnShare != null)
                            {
                                btnShare.setVisibility(View.VISIBLE);
                            }
                            if (btnClose != null)
                            {
                                btnClose.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                }
            }
        }).start();
    }

    /**
     * Keeps the host as a FragmentActivity in the activity field, which the screen-switching,
     * dialog and share methods use. It also hides the host's bottom menu when the host is a
     * MainFragmentActivity.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof FragmentActivity)
            this.activity = (FragmentActivity)context;

        // Falls back to getActivity() only when the context did not supply a FragmentActivity.
        if (this.activity == null && getActivity() instanceof FragmentActivity)
            this.activity = getActivity();

        // hide bottom navigation menu as this screen does not require it
        if (this.activity instanceof MainFragmentActivity)
        {
            MainFragmentActivity mainActivity = (MainFragmentActivity)this.activity;
            mainActivity.setMenuVisible(false);
        }
    }

    /**
     * Receives the outcome of UrlCheckTask. The result code is ignored. A false verdict stores
     * "malware" as the hint of textAction3, which the ACTION_URI handler checks before opening the
     * link.
     */
    UrlCheckTask.Listener urlCheckListener = new UrlCheckTask.Listener() {
        @Override
        public void onResultCode(int resultCode)
        {
        }

        @Override
        public void onCheckFinished(boolean safe)
        {
            // mark the link as unsafe, the warning shows when it is opened
            TextView tvLink = (TextView)rootView.findViewById(R.id.textAction3);
            if (tvLink != null)
            {
                if (safe == false)
                {
                    tvLink.setHint("malware");
                }
            }
        }
    };

    /**
     * Leaves the screen when the data from setResultData, the view or the activity is missing.
     * Otherwise it reloads appCount on every resume and does the setup below only on the first
     * one.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // rootView is null when onCreateView has not run, and activity is null when onAttach found
        // no FragmentActivity. Any missing piece sends the user away instead of drawing an empty
        // result.
        if (barcodeResult == null || scanResult == null
                || scanResult.getType() == null || rootView == null || activity == null)
        {
            if (showAds)
            {
                openMainScreen();
            }
            else
            {
                openHistoryScreen();
            }
            return;
        }

        // Read on every resume, so a changed APPCOUNT applies to the next share without recreating
        // the fragment.
        loadPreferences();

        // populateResult and the layout work run once per view. onCreate resets the flag.
        if (!initialized)
        {

            initialized = true;
            // hasExt is true only when external cache storage is available; populateResult hides
            // the share button otherwise.
            populateResult(activity.getExternalCacheDir() != null);

            final ScrollView scrollViewText = (ScrollView) rootView.findViewById(R.id.scrollViewText);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // in portrait, add vertical margins around the text on tall screens
            if (metrics.heightPixels > metrics.widthPixels)
            {
                // Only in portrait do the label and layout of action 3 get the click listener; in
                // landscape only the image buttons react.
                TextView tvAction3 = (TextView)rootView.findViewById(R.id.textAction3);
                if (tvAction3 != null)
                {
                    tvAction3.setOnClickListener(actionClickListener);
                }
                LinearLayout layoutAction3 = (LinearLayout)rootView.findViewById(R.id.layoutAction3);

                if (layoutAction3 != null)
                {
                    layoutAction3.setOnClickListener(actionClickListener);
                }

                // For example, 1920 px at density 3 is 640 dp. The extra 290 dp times 75/1000 is
                // 21.75, truncated to 21 dp, and 21 times 3 gives a 63 px margin above and below
                // the scroll view. At 350 dp or less, no margin is set.
                int dpAvailableHeight = (int)((float)metrics.heightPixels / metrics.density);
                if (dpAvailableHeight > 350)
                {
                    // extra height = dpAvailableHeight - 350;
                    int height = dpAvailableHeight - 350;

                    height = (int)((float)height * 75.0f / 1000.0f);
                    int spacing = (int)(height * metrics.density);
                    // MATCH_PARENT in both directions replaces the scroll view's existing layout
                    // params, not only its margins.
                    LinearLayout.LayoutParams params = new LinearLayout
                            .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                            .MATCH_PARENT);
                    params.topMargin = spacing;
                    params.bottomMargin = spacing;
                    if (scrollViewText != null)
                    {
                        scrollViewText.setLayoutParams(params);
                    }
                }
            }

            // The preview image is optional; without a bitmap the whole image layout is set to
            // GONE, so it takes no space.
            ImageView iv = (ImageView)rootView.findViewById(R.id.imageQRcode);
            if (iv != null && qrBitmap != null)
            {
                iv.setImageBitmap(qrBitmap);
            }
            else
            {
                LinearLayout layoutImage = (LinearLayout)rootView.findViewById(R.id.layoutQRImage);
                if (layoutImage != null)
                {
                    layoutImage.setVisibility(View.GONE);
                }
            }

            ImageView ivClose = (ImageView)rootView.findViewById(R.id.imageClose);
            if (ivClose != null)
            {
                // The close icon follows the same rule as ACTION_CONTINUE: the main screen with
                // showAds, history otherwise.
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (showAds)
                        {
                            openMainScreen();
                        }
                        else
                        {
                            openHistoryScreen();
                        }
                    }
                });
            }
        }
    }

    /**
     * Inflates the result layout without attaching it to the container; the other methods find the
     * result views through rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.decoder_result_fragment, container, false);

        return rootView;
    }

    /**
     * Resets initialized so a newly created fragment runs its one-time setup on the next onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = false;
    }

    // opens the preview screen
    public void openMainScreen()
    {
        // Inside MainFragmentActivity it switches to screen mode 0 and the home fragment. Any
        // other host starts MainActivity and finishes itself.
        if (activity == null) return;

        if (activity instanceof MainFragmentActivity)
        {
            MainFragmentActivity mainActivity = (MainFragmentActivity)activity;
            mainActivity.setScreenMode(0);
            mainActivity.showHomeFragment();
            mainActivity.updateControls(0);
            return;
        }

        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Inside MainFragmentActivity it switches to screen mode 2 and the history fragment. Any other
     * host has this fragment replaced by a new HistoryFragment in R.id.frameLayout, so that
     * container must exist in the host's layout.
     */
    public void openHistoryScreen()
    {
        if (activity == null) return;

        if (activity instanceof MainFragmentActivity)
        {
            MainFragmentActivity mainActivity = (MainFragmentActivity)activity;
            mainActivity.setScreenMode(2);
            mainActivity.showHistoryFragment();
            mainActivity.updateControls(2);
        }
        else
        {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            HistoryFragment fragment = new HistoryFragment();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frameLayout, fragment, "TAG_FRAGMENT");
            ft.commit();
        }
    }


    /**
     * Joins the external cache directory with the file name. It needs the fragment to be attached
     * and getExternalCacheDir to be non-null; the hasExt check in populateResult arranges the
     * second condition for the share path.
     */
    public String getCacheFilePath(String fileName)
    {
        return getActivity().getExternalCacheDir().getAbsolutePath() + "/" + fileName;
    }

    public void loadPreferences()
    {
        if (this.activity == null) return;

        // Opens the private preferences file "APPDATA" on every resume.
        SharedPreferences dataPreferences = activity.getSharedPreferences("APPDATA",
                Context.MODE_PRIVATE);
        // Only APPCOUNT is read. A missing value counts as 0, which takes the preview-dialog path.
        this.appCount = dataPreferences.getInt("APPCOUNT", 0);
    }

    /**
     * Must be called before onResume runs. Without a result and scan data the screen is left at once.
     */
    public void setResultData(Result barcodeResult, ParsedResult scanResult, boolean showAds, Bitmap qrBitmap)
    {
        // The values are only stored here; nothing is drawn until onResume calls populateResult. A
        // call after the first resume has no visible effect, because initialized is already true.
        this.barcodeResult = barcodeResult;
        this.scanResult = scanResult;
        this.showAds = showAds;
        this.qrBitmap = qrBitmap;
    }

    // shares the saved barcode image with the text through an app chooser
    public void shareQrImage(String fileName, String subject, String text)
    {
        if (activity == null)
            return;

        // A missing file, for example one createBarcodeBitmap could not write, shows the
        // generation error and stops.
        File outputFile = new File(fileName);
        if (!outputFile.exists())
        {
            // show error message
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            String errorMsg = activity.getString(R.string.gen_msg_qrcode_exception);
            dialog.setMessage(errorMsg);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setPositiveButton(activity.getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });

            dialog.show();

            return;
        }

        // The authority must match a FileProvider declared by the app under that name, and the
        // file must lie in a path it exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        String authority = activity.getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(getContext(), authority, outputFile);

        // setType below clears the "mailto:" data given here, so the chooser matches apps by the
        // image MIME type. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content
        // URI.
        Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "" + subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String dialogTitle = "Application chooser";

        Intent chooserIntent = Intent.createChooser(shareIntent, dialogTitle);

        try
        {
            // A failure to start the chooser is reported with the no-app message.
            activity.startActivity(chooserIntent);
        }
        catch (Exception ex)
        {
            showErrorDialog(activity.getString(R.string.msg_no_open_app));
        }

    }

    /**
     * Non-cancellable alert with a single Close button; it does nothing while the fragment has no
     * activity.
     */
    public void showErrorDialog(String errorMessage)
    {
        if (activity == null) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(errorMessage);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(activity.getString(R.string.btn_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });

        dialog.show();
    }

        /**
         * Warns before opening a link that urlCheckListener has marked. Close only dismisses the
         * dialog. The negative button, labelled with the link string, opens the URL anyway through
         * AdHelper and then dismisses.
         */
        public void showUnsafeUrlDialog(final String url)
        {
            if (activity == null) return;

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(R.string.msg_url_not_safe);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancelable(false);
            dialog.setPositiveButton(
                    activity.getString(R.string.btn_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });

            dialog.setNegativeButton(
                    activity.getString(R.string.btn_link),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AdHelper adHelper = new AdHelper(getActivity());
                            adHelper.openUrl(url);

                            dialog.dismiss();
                            return;
                        }
                    });

            dialog.show();
        }

    /**
     * Tears down in this order before super.onDestroy: the URL check task, then the banner adView,
     * then the native ad and its view. cancel(true) may interrupt the task's thread.
     */
    @Override
    public void onDestroy()
    {
        // stop the running url check; a pause lets it finish, as populateResult does not run again
        if (urlCheckTask != null)
        {
            urlCheckTask.cancel(true);
            urlCheckTask = null;
        }

        if (adView != null)
        {
            adView.destroy();
            adView = null;
        }
        if (nativeAd != null)
        {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (nativeAdView != null)
        {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        super.onDestroy();
    }
}
