/*
 * Opens the scan history database at schema version 3 and keeps its single history table matched
 * to that version. A new install creates the whole table at once. A database at version 2 or older
 * is brought up by adding the six c_ columns one by one, so both paths end with the same column
 * set.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class HistoryDbHelper extends SQLiteOpenHelper {

    HistoryDbHelper(Context context) {
        super(context, "twmobile.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY, text TEXT, format TEXT, type TEXT, display TEXT, timestamp INTEGER," +
                "c_alias TEXT, c_favorite INTEGER," +
                "c_text1 TEXT, c_text2 TEXT, c_int1 INTEGER," +
                "c_int2 INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion <= 2) {

            Log.v("QrScanner", "Upgrade database to verion " + newVersion);

            // The six ALTER statements have no per-column check, so they assume an old table that
            // has none of these columns yet; one already present would make that statement fail.
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_alias TEXT ");
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_favorite INTEGER DEFAULT 0 ");
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_text1 TEXT ");
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_text2 TEXT ");
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_int1 INTEGER ");
            sqLiteDatabase.execSQL("ALTER TABLE history ADD COLUMN c_int2 INTEGER ");
        }
    }


}
