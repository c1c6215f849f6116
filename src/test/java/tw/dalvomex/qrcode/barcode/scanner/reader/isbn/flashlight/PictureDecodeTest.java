/*
 * Robolectric tests of decoding a code from a picture chosen in the gallery picker. Media is
 * registered as a content provider so that a picked content Uri resolves to a file path. pick
 * answers the scanner's ACTION_PICK request with such a Uri, decode presses the decode button on
 * ImageDecodeFragment, and results are read from the fragment on screen or from the latest alert
 * dialog. Pictures are written as PNGs into a per-test temporary folder. Storage permission uses
 * request code 6001, and every failure path must leave DecoderFragment showing under its message.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureDecodeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media provider's part: the DATA column of content://test.media/<path> is <path>. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row holding the Uri path; MatrixCursor.addRow needs one value
         * per column, so only single-column queries such as one for the DATA column succeed.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the provider under test.media, the authority pick builds its Uris with.
        Robolectric.setupContentProvider(Media.class, "test.media");
        // the scanner needs the camera, not its preview, to stay on screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    @Config(qualifiers = "w324dp-h470dp") // a crop box of odd size, 259 by 291 pixels
    public void pickedQrPictureDecodesToResultScreen() throws Exception {
        // With storage read already granted, the image button goes straight to the picker, which
        // pick asserts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        activity.findViewById(R.id.imageImage).performClick();
        pick(activity, qrPicture("picture code"));

        decode(activity);
        // The result fragment does not replace the scanner within the click, so the test polls for
        // it before reading the decoded text.
        TestScanner.waitFor(() -> TestScanner.current(activity) instanceof DecoderResultFragment);
        TestScanner.idle();
        TextView contents = TestScanner.current(activity).getView().findViewById(R.id.contents_text_view);
        assertEquals("picture code", contents.getText().toString());
    }

    @Test
    public void storagePermissionAndPictureErrorsShowTheirMessages() throws Exception {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // denied: the message, and the scanner back
        activity.findViewById(R.id.imageImage).performClick();
        // Without the storage grant, the first tap asks for it with request code 6001 instead of
        // opening the picker.
        assertEquals(6001, shadow.getLastRequestedPermission().requestCode);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertDialog(activity, R.string.msg_no_storage_read_permission);

        // granted at the request: the picker opens; a path that doesn't exist fails to load
        activity.findViewById(R.id.imageImage).performClick();
        // The grant is recorded in the shadow before the result is delivered, so any later
        // permission check agrees with the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // gone.png is never created, so its Uri resolves to a missing path that the host reports
        // as a load failure.
        pick(activity, new File(folder.getRoot(), "gone.png"));
        assertDialog(activity, R.string.msg_image_load_fail);

        // a picture without a code
        activity.findViewById(R.id.imageImage).performClick();
        // A plain white 300 by 300 image loads fine but holds no code, so this failure comes at
        // decode rather than load.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(activity, picture(blank, "blank.png"));
        decode(activity);
        // The decode-failure dialog is only shown after decoding runs, so it is waited for rather
        // than asserted at once.
        TestScanner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.msg_image_decode_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void answerPermission(Activity activity, int result) {
        // Feeds the result straight to the activity with the storage request code, then drains
        // posted work so the dialog or picker is in place.
        activity.onRequestPermissionsResult(6001,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {result});
        TestScanner.idle();
    }

    /** The message shows, and the scanner comes back under it. */
    private static void assertDialog(MainFragmentActivity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        assertTrue(TestScanner.current(activity) instanceof DecoderFragment);
        dialog.dismiss();
        // The latest alert dialog is kept until reset; resetting keeps the next check from seeing
        // this stale one.
        ShadowAlertDialog.reset();
    }

    /** The host's picker answers with the picture's content Uri. */
    private static void pick(MainFragmentActivity activity, File picture) {
        // Consumes the start-for-result the image button made; the ACTION_PICK check shows the
        // picker was what got asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.media" + picture.getPath())));
        TestScanner.idle();
    }

    private static void decode(MainFragmentActivity activity) {
        TestScanner.idle();
        // The picked picture must first show in ImageDecodeFragment, which holds the decode
        // button.
        assertTrue(TestScanner.current(activity) instanceof ImageDecodeFragment);
        activity.findViewById(R.id.btnDecode).performClick();
    }

    private File qrPicture(String text) throws Exception {
        // Encodes the text into a 300 by 300 matrix and copies it pixel by pixel, set bits to
        // black and unset to white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture(bitmap, "code.png");
    }

    private File picture(Bitmap bitmap, String name) throws Exception {
        // newFile fails if the name already exists in the folder, so each name can be used only
        // once per test.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
