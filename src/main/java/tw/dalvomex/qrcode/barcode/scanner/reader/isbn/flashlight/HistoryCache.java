/*
 * Stores and reads scan history rows through a HistoryDbHelper, opening the database for each call
 * and closing it with try-with-resources. add writes a row for a decoded result, contains looks
 * for a row with the same text, loadAll splits the rows into favorites and the rest, and delete,
 * rename and setFavorite change one row by its id. Every call gets its database through open,
 * which serialises getWritableDatabase across all instances.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan history in HistoryDbHelper's history table. A loaded row comes back as a ScanResult.
 */
final class HistoryCache {

    /**
     * loadAll reads each column by its position in this array, so the order matters: index 5 is
     * timestamp and index 7 is c_favorite.
     */
    private static final String[] COLUMNS = {"id", "text", "format", "type", "display",
            "timestamp", "c_alias", "c_favorite"};

    private final HistoryDbHelper helper;

    HistoryCache(Context context) {
        helper = new HistoryDbHelper(context);
    }

    void add(Result result, String type, String display) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", result.getBarcodeFormat().toString());
        values.put("type", type);
        values.put("display", display);
        values.put("timestamp", result.getTimestamp());
        // New rows start as non-favorites; id and c_alias are not set here.
        values.put("c_favorite", 0);
        try (SQLiteDatabase db = open()) {
            db.insert("history", null, values);
        }
    }

    boolean contains(String text) {
        try (SQLiteDatabase db = open();
             Cursor cursor = db.query("history", new String[]{"id"}, "text = ?",
                     new String[]{text}, null, null, null)) {
            // True when at least one row has exactly this text.
            return cursor.moveToFirst();
        }
    }

    /**
     * The favorites when favorites is true, the other rows when false; newest first.
     */
    List<ScanResult> loadAll(boolean favorites) {
        List<ScanResult> items = new ArrayList<>();
        // The non-favorite filter also takes NULL, so rows whose c_favorite was never set still
        // appear in the list.
        String where = favorites ? "c_favorite = 1" : "(c_favorite IS NULL OR c_favorite <> 1)";
        try (SQLiteDatabase db = open();
             Cursor cursor = db.query("history", COLUMNS, where, null, null, null,
                     "timestamp DESC, id DESC")) {
            while (cursor.moveToNext()) {
                Result result = new Result(cursor.getString(1), null, null,
                        BarcodeFormat.valueOf(cursor.getString(2)), cursor.getLong(5));
                items.add(new ScanResult(result, cursor.getInt(0), cursor.getInt(7),
                        cursor.getString(6), cursor.getString(3), cursor.getString(4), false));
            }
        }
        return items;
    }

    void delete(int id) {
        try (SQLiteDatabase db = open()) {
            db.delete("history", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    int rename(int id, String alias) {
        ContentValues values = new ContentValues();
        values.put("c_alias", alias);
        return update(id, values);
    }

    int setFavorite(int id, int favorite) {
        ContentValues values = new ContentValues();
        values.put("c_favorite", favorite);
        return update(id, values);
    }

    /**
     * One opener at a time: the result screen saves and the history list loads from threads of
     * their own, and two openers of a new database would both create the table.
     */
    private SQLiteDatabase open() {
        synchronized (HistoryCache.class) {
            return helper.getWritableDatabase();
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has the id.
     */
    private int update(int id, ContentValues values) {
        try (SQLiteDatabase db = open()) {
            return db.update("history", values, "id = ?", new String[]{String.valueOf(id)});
        }
    }
}
