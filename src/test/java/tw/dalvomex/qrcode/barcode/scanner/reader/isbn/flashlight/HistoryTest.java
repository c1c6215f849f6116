/*
 * Tests the scan history screen end to end through MainFragmentActivity: date headers and order,
 * opening and renaming entries, moving rows to favourites, select-all deletion, CSV export and the
 * upgrade of an older database. Each test scans codes with TestScanner or edits the history table
 * directly through HistoryDbHelper, then reads the ListView back with shown, which turns every
 * child into its visible date header or display text. Expected header and CSV text are rebuilt
 * from the stored timestamps with stamp and day, so the tests hold whatever day they run on.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reaches the history table the app writes, so tests can change rows under the screen and
     * count them after it acts.
     */
    private final HistoryDbHelper helper = new HistoryDbHelper(app);

    @Test
    public void historyShowsDateHeadersOpensItemsAndRenames() {
        MainFragmentActivity activity = scanTwo();
        // beta's timestamp; alpha is then moved back two days (2 × 86,400,000 ms = 172,800,000 ms)
        // so the two rows fall under different date headers.
        long now = stamp("beta");
        db().execSQL("UPDATE history SET timestamp = timestamp - ? WHERE text = ?",
                new Object[]{2 * 86400000L, "alpha"});
        ListView list = openHistory(activity);
        // Newest first, each item after its day's header: beta's day, beta, alpha's day, alpha.
        assertEquals(List.of(day(now), "beta", day(stamp("alpha")), "alpha"), shown(list));

        // Tapping the display text opens the result screen for that entry.
        row(list, "alpha").findViewById(R.id.displayValue).performClick();
        TestScanner.idle();
        DecoderResultFragment result = (DecoderResultFragment) TestScanner.current(activity);
        TextView contents = result.getView().findViewById(R.id.contents_text_view);
        assertEquals("alpha", contents.getText().toString());

        result.getView().findViewById(R.id.imageClose).performClick();
        // Closing the result brings back a rebuilt history list, so it is looked up again and must
        // hold all four rows.
        ListView back = waitForRows(activity, 4);
        // Tapping the alias opens a dialog whose view is the text field; the positive button
        // renames beta only, so alpha still shows TEXT.
        row(back, "beta").findViewById(R.id.textAlias).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("my code");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScanner.waitFor(() -> "my code".equals(alias(row(back, "beta"))));
        assertEquals("TEXT", alias(row(back, "alpha")));
    }

    @Test
    public void favouriteToggleMovesRowToFavourites() {
        MainFragmentActivity activity = scanTwo();
        ListView list = openHistory(activity);
        row(list, "beta").findViewById(R.id.favoriteView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_history_move_favorite), shadowOf(dialog).getMessage());
        ((CheckBox) dialog.findViewById(R.id.cbAskAgain)).setChecked(true);
        // Confirming with the do-not-ask box ticked stores FAVORITEFLAG false, checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScanner.waitFor(() -> !shown(list).contains("beta"));
        assertFalse(app.getSharedPreferences("HISTORYDATA", 0).getBoolean("FAVORITEFLAG", true));

        // The favourites list holds only beta, under its own date header.
        activity.findViewById(R.id.imageFavorite).performClick();
        TestScanner.waitFor(() -> List.of(day(stamp("beta")), "beta").equals(shown(list)));

        // asked not to ask again: the next toggle moves the row back at once
        row(list, "beta").findViewById(R.id.favoriteView).performClick();
        TestScanner.waitFor(() -> !shown(list).contains("beta"));
        // No new dialog was made, so the latest is still the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.imageFavorite).performClick();
        TestScanner.waitFor(() -> shown(list).contains("beta") && shown(list).contains("alpha"));

        // two taps before the list refreshes: each tapped row leaves, whatever its index now
        row(list, "beta").findViewById(R.id.favoriteView).performClick();
        // alpha is found by its text after beta's tap, so the tap lands on the right row even if
        // indexes have shifted.
        row(list, "alpha").findViewById(R.id.favoriteView).performClick();
        TestScanner.waitFor(() -> List.of(day(stamp("beta"))).equals(shown(list)));
        // Both rows end up stored as favourites, while the list is expected to keep only beta's
        // date header.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "history", "c_favorite = 1"));
    }

    @Test
    public void selectAllThenDeleteEmptiesHistoryAndExportFindsNoData() {
        MainFragmentActivity activity = scanTwo();
        ListView list = openHistory(activity);
        // imageAll must tick every row's check box before the delete.
        activity.findViewById(R.id.imageAll).performClick();
        TestScanner.waitFor(() -> ((CheckBox) row(list, "alpha").findViewById(R.id.itemCheckBox)).isChecked()
                && ((CheckBox) row(list, "beta").findViewById(R.id.itemCheckBox)).isChecked());

        activity.findViewById(R.id.imageDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_history_delete), shadowOf(dialog).getMessage());
        ((CheckBox) dialog.findViewById(R.id.cbAskAgain)).setChecked(true);
        // Confirming with the box ticked deletes both rows and stores DELETEFLAG false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestScanner.waitFor(() -> !shown(list).contains("alpha") && !shown(list).contains("beta"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "history"));
        assertFalse(app.getSharedPreferences("HISTORYDATA", 0).getBoolean("DELETEFLAG", true));

        // Back to the scanner and into history again, so export runs on a freshly built, empty
        // list.
        activity.handleBackPress();
        TestScanner.idle();
        activity.findViewById(R.id.imageHistory).performClick();
        TestScanner.idle();
        // With no rows, export shows the no-data message in a dialog.
        activity.findViewById(R.id.imageExport).performClick();
        assertEquals(app.getString(R.string.msg_history_no_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void exportWritesCsvAndSharesIt() throws Exception {
        MainFragmentActivity activity = scanTwo();
        // a row kept from an older version, without the shown text
        db().execSQL("UPDATE history SET display = NULL WHERE text = ?", new Object[]{"alpha"});
        openHistory(activity);
        activity.findViewById(R.id.imageExport).performClick();
        // One-element array so the lambda can hand back the intent it caught.
        Intent[] chooser = new Intent[1];
        TestScanner.waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // The share intent sits inside a chooser; its stream is a content URI from the app's
        // FileProvider, with read access granted to the receiver.
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // history.csv in the external cache dir holds one quoted line per row, newest first: date,
        // type, display text; alpha's NULL display becomes an empty last field.
        File csv = new File(app.getExternalCacheDir(), "history.csv");
        assertEquals(List.of(line("beta"), "\"" + day(stamp("alpha")) + "\",\"TEXT\",\"\""),
                Files.readAllLines(csv.toPath()));
    }

    @Test
    public void versionTwoDatabaseGainsColumnsAndKeepsRows() {
        // Builds twmobile.db by hand with six columns and one row before the app ever opens it.
        File file = app.getDatabasePath("twmobile.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY, text TEXT, format TEXT,"
                    + " type TEXT, display TEXT, timestamp INTEGER)");
            ContentValues row = new ContentValues();
            row.put("text", "old scan");
            row.put("format", "QR_CODE");
            row.put("type", "TEXT");
            row.put("display", "old scan");
            row.put("timestamp", System.currentTimeMillis());
            old.insert("history", null, row);
            // Version 2 makes the app's helper upgrade the file on first open.
            old.setVersion(2);
        }
        MainFragmentActivity activity = TestScanner.startScanner(true);
        ListView list = openHistory(activity);
        // The old row survives the upgrade and is listed.
        assertTrue(shown(list).contains("old scan"));
        List<String> columns = new ArrayList<>();
        try (android.database.Cursor c = db().rawQuery("PRAGMA table_info(history)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        // The six new columns follow the old six in this order.
        assertEquals(List.of("id", "text", "format", "type", "display", "timestamp", "c_alias",
                "c_favorite", "c_text1", "c_text2", "c_int1", "c_int2"), columns);
    }

    /** Two codes scanned and saved by the app, back to the scanner after each. */
    private MainFragmentActivity scanTwo() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        String[] texts = {"alpha", "beta"};
        for (int i = 0; i < texts.length; i++) {
            DecoderResultFragment result = TestScanner.scan(activity, texts[i], BarcodeFormat.QR_CODE);
            // A final copy of the expected count for the lambda: 1 after alpha, 2 after beta;
            // waiting on it keeps the next scan from starting before the save.
            long saved = i + 1;
            TestScanner.waitFor(() -> DatabaseUtils.queryNumEntries(db(), "history") == saved);
            result.getView().findViewById(R.id.imageClose).performClick();
            TestScanner.surfaceCreated(activity);
        }
        return activity;
    }

    private ListView openHistory(MainFragmentActivity activity) {
        activity.findViewById(R.id.imageHistory).performClick();
        // Waits for one row when the table has any and for none when it is empty: two saved rows
        // give min(1, 2) = 1.
        return waitForRows(activity, (int) Math.min(1, DatabaseUtils.queryNumEntries(db(), "history")));
    }

    private ListView waitForRows(MainFragmentActivity activity, int rows) {
        // The fragment and its view are checked first, so the cast and lookup only run on a
        // HistoryFragment that has a view.
        TestScanner.waitFor(() -> TestScanner.current(activity) instanceof HistoryFragment
                && TestScanner.current(activity).getView() != null
                && ((ListView) TestScanner.current(activity).getView().findViewById(R.id.listView))
                .getChildCount() >= rows);
        return TestScanner.current(activity).getView().findViewById(R.id.listView);
    }

    /** Each row as the list shows it: a header's date or an item's display text. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView date = list.getChildAt(i).findViewById(R.id.scanDate);
            TextView value = list.getChildAt(i).findViewById(R.id.displayValue);
            // A row whose scanDate is visible is a header; otherwise its displayValue holds the
            // item's text.
            rows.add((date.getVisibility() == View.VISIBLE ? date : value).getText().toString());
        }
        return rows;
    }

    private static View row(ListView list, String text) {
        // Text that is not shown gives index -1, and ViewGroup.getChildAt returns null for it.
        return list.getChildAt(shown(list).indexOf(text));
    }

    private static String alias(View row) {
        return ((TextView) row.findViewById(R.id.textAlias)).getText().toString();
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private long stamp(String text) {
        // longForQuery reads the first column of the first matching row; each text appears once in
        // these tests.
        return DatabaseUtils.longForQuery(db(), "SELECT timestamp FROM history WHERE text = ?",
                new String[]{text});
    }

    private static String day(long timestamp) {
        // Two-digit month and day then the four-digit year, the form the headers and the CSV are
        // expected to use.
        return DateFormat.format("MM/dd/yyyy", timestamp).toString();
    }

    private String line(String text) {
        // The CSV line expected for a row of type TEXT whose display equals its text.
        return "\"" + day(stamp(text)) + "\",\"TEXT\",\"" + text + "\"";
    }
}
