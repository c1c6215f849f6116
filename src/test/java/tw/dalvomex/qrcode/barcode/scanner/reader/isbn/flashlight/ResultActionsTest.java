/*
 * Robolectric tests of the result screen's buttons for each kind of scanned content. TestScanner
 * starts the scanner, and scan feeds it a text and format and returns the DecoderResultFragment.
 * Each test then taps an action button and checks what the activity started, the clipboard, or the
 * shared file. Closing the result and calling surfaceCreated puts the scanner back so the next row
 * can be scanned in the same activity. describe flattens an intent into one comparable string.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {

    /** FileProvider keeps the roots it first resolved in a static map; each test has its own dirs. */
    /** Each scan and what its action button starts; the result screen is closed after each. */
    @Test
    public void eachTypeStartsItsAction() {
        // Each row pairs the raw scan with the expected describe output. For example, the plain
        // text fish & chips falls through to a product search with & escaped as %26 and spaces as
        // %20, and a URL inside free text is pulled out and opened on its own.
        String[][] rows = {
                {"http://127.0.0.1:8089/page", "android.intent.action.VIEW http://127.0.0.1:8089/page"},
                {"see http://127.0.0.1/a?b=1 now", "android.intent.action.VIEW http://127.0.0.1/a?b=1"},
                {"mailto:ann@example.com?subject=Hi", "android.intent.action.SENDTO mailto: to=ann@example.com"},
                {"tel:+15551234", "android.intent.action.DIAL tel:+15551234"},
                {"SMSTO:5551234:hello", "android.intent.action.SENDTO smsto:5551234 body=hello"},
                {"fish & chips", "android.intent.action.VIEW http://www.google.com/m/products?q=fish%20%26%20chips"},
                {"geo:25.03,121.56", "android.intent.action.VIEW geo:25.03,121.56?q=25.03,121.56"},
                {"WIFI:S:home;T:WPA;P:secret;;", "android.settings.WIFI_ADD_NETWORKS null ssid=home"},
                {"BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20250101T100000Z\nORGANIZER:mailto:bob@example.com\nEND:VEVENT",
                        "android.intent.action.SENDTO mailto:bob@example.com"},
        };
        MainFragmentActivity activity = TestScanner.startScanner(true);
        for (String[] row : rows) {
            DecoderResultFragment result = TestScanner.scan(activity, row[0], BarcodeFormat.QR_CODE);
            result.getView().findViewById(R.id.btnAction3).performClick();
            // row[0] is the assertion message, so a failure names the scan that broke.
            assertEquals(row[0], row[1], describe(shadowOf(activity).getNextStartedActivity()));
            result.getView().findViewById(R.id.imageClose).performClick();
            // Both steps run after every row so each scan starts from the scanner, not from the
            // previous result.
            TestScanner.surfaceCreated(activity);
        }
    }

    /** Barcode mode: the book and product searches use the device country's domain. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void barcodesSearchWithLocaleDomain() {
        // Under the de-DE locale the searches use the .de domain: the 978-prefixed EAN-13 goes to
        // the book search as an isbn id, and the other EAN-13 goes to the product search.
        String[][] rows = {
                {"9780306406157", "http://books.google.de/books?vid=isbn9780306406157"},
                {"4006381333931", "http://www.google.de/m/products?q=4006381333931"},
        };
        MainFragmentActivity activity = TestScanner.startScanner(false);
        for (String[] row : rows) {
            DecoderResultFragment result = TestScanner.scan(activity, row[0], BarcodeFormat.EAN_13);
            result.getView().findViewById(R.id.btnAction3).performClick();
            assertEquals(row[1], shadowOf(activity).getNextStartedActivity().getDataString());
            result.getView().findViewById(R.id.imageClose).performClick();
            TestScanner.surfaceCreated(activity);
        }
    }

    @Test
    public void contactShowsFormattedContactAndInsertsIt() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        View view = TestScanner.scan(activity,
                "MECARD:N:Doe,John;ORG:Acme;TEL:5551234;EMAIL:jd@example.com;;", BarcodeFormat.QR_CODE).getView();
        // MECARD's N field is Last,First; the result text shows it as First Last, then
        // organization, phone and email on separate lines.
        assertEquals("John Doe\nAcme\n5551234\njd@example.com",
                ((TextView) view.findViewById(R.id.contents_text_view)).getText().toString());
        view.findViewById(R.id.btnAction3).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("John Doe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("5551234", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("jd@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void copyAndShareTheScannedCode() throws Exception {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        View view = TestScanner.scan(activity, "hello share", BarcodeFormat.QR_CODE).getView();

        // btnAction4 copies the raw text and confirms with a toast.
        view.findViewById(R.id.btnAction4).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("hello share", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.msg_copy_to_clipboard), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.btnAction5).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        View share = preview.findViewById(R.id.shareBtn);
        // The preview's share button only becomes visible after some delay, so the test waits
        // before tapping it.
        TestScanner.waitFor(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream must be a content Uri from the app's FileProvider, whose authority is the
        // package name plus .fileprovider.
        assertEquals(activity.getPackageName() + ".fileprovider", stream.getAuthority());
        // The last path segment is looked up as a file in the external cache dir, and the PNG is
        // read with ImageIO and decoded back with ZXing to prove the shared image holds the
        // scanned text.
        BufferedImage png = ImageIO.read(new File(activity.getExternalCacheDir(), stream.getLastPathSegment()));
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)));
        assertEquals("hello share", new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void firstLaunchSharesWithoutPreview() {
        // Seeding APPCOUNT to 1 before start makes share open the chooser directly with no preview
        // dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("APPDATA", Context.MODE_PRIVATE)
                .edit().putInt("APPCOUNT", 1).commit();
        MainFragmentActivity activity = TestScanner.startScanner(true);
        TestScanner.scan(activity, "first", BarcodeFormat.QR_CODE).getView().findViewById(R.id.btnAction5).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The action, the data and the extra that carries the scanned value, if any. */
    private static String describe(Intent intent) {
        // getDataString is null for intents without data and prints as null, as the WiFi row
        // expects.
        String text = intent.getAction() + " " + intent.getDataString();
        if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
            text += " to=" + String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        if (intent.hasExtra("sms_body")) {
            text += " body=" + intent.getStringExtra("sms_body");
        }
        if (intent.hasExtra(Settings.EXTRA_WIFI_NETWORK_LIST)) {
            // Only the first suggested network's SSID goes into the description.
            WifiNetworkSuggestion network = (WifiNetworkSuggestion) intent
                    .getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST).get(0);
            text += " ssid=" + network.getSsid();
        }
        return text;
    }
}
