/*
 * Gives the app one shared SQLite helper with a single gifs table. Callers get it through
 * getInstance, then add, update, look up, delete or list records; each row read is turned into a
 * Gif by cursorToGif. getGif(String) doubles as find-or-create and inserts a row with empty stats
 * when no filename matches.
 */
package com.dralatra.android.fiveseconds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 Stores gif records (file name, stats and media url) in a SQLite database.
 */

public class FiveSecondsDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process; later calls ignore their
     * context argument.
     */
    private static FiveSecondsDatabase fsDB = null;

    /** database name */
    private static final String DATABASE_NAME = "fiveseconds.db";

    /** current version of the database */
    private static final int DATABASE_VERSION = 4;

    private static final String TABLE_GIF = "gifs";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_FILENAME = "gif_filename";
    private static final String COLUMN_STATS = "stats";
    private static final String COLUMN_MEDIA_URL = "media_url";

    // get the db ready
    private FiveSecondsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static FiveSecondsDatabase getInstance(Context context) {
        if (fsDB == null) {
            fsDB = new FiveSecondsDatabase(context);
        }
        return fsDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlt = "create table " + TABLE_GIF + "(";
        // With autoincrement, SQLite never reuses ids of deleted rows.
        sqlt += COLUMN_ID + " integer primary key autoincrement, ";
        sqlt += COLUMN_FILENAME + " varchar not null, ";
        sqlt += COLUMN_STATS + " varchar, ";
        sqlt += COLUMN_MEDIA_URL + " varchar";
        sqlt += ");";
        db.execSQL(sqlt);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("fiveseconds", "Upgrading DB from " + oldVersion + " to " + newVersion);
        // Any version change drops the table and recreates it, so all stored records are lost.
        db.execSQL("DROP TABLE " + TABLE_GIF);
        onCreate(db);
    }

    public Gif addGif(String fileName, String stats) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_FILENAME, fileName);
        values.put(COLUMN_STATS, stats);
        values.put(COLUMN_MEDIA_URL, "");
        // insert returns the new row id, or -1 if the insert failed; that id goes into the
        // returned Gif.
        long gid = db.insert(TABLE_GIF, null, values);
        db.close();
        return new Gif(gid, fileName, stats, "");
    }

    public Gif updateGif(long id, String stats, String mediaURL) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_STATS, stats);
        values.put(COLUMN_MEDIA_URL, mediaURL);
        db.update(TABLE_GIF, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        // Returns the row as read back after the update.
        return getGif(id);
    }

    public Gif getGif(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = {COLUMN_ID, COLUMN_FILENAME, COLUMN_STATS, COLUMN_MEDIA_URL};
        Cursor c = db.query(TABLE_GIF, columns, COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c != null)
            c.moveToFirst();
        Gif gif = cursorToGif(c);
        c.close();
        return gif;
    }

    public Gif getGif(String filename) {
        // Scans every row with exact, case-sensitive equality, and the first match in getAllGifs
        // order wins.
        List<Gif> gifs = getAllGifs();
        for (Gif g : gifs) {
            if (g.getFilename().equals(filename)) {
                return g;
            }
        }

        // create a new one if needed
        return addGif(filename, "");
    }

    public void deleteGif(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GIF, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    public List<Gif> getAllGifs() {
        String[] columns = {COLUMN_ID, COLUMN_FILENAME, COLUMN_STATS, COLUMN_MEDIA_URL};
        SQLiteDatabase db = this.getWritableDatabase();
        List<Gif> gifs = new ArrayList<Gif>();
        Cursor c = db.query(TABLE_GIF, columns, null, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            gifs.add(cursorToGif(c));
            c.moveToNext();
        }
        c.close();
        db.close();
        // Results come back in the reverse of the order the query returned them.
        Collections.reverse(gifs);
        return gifs;
    }

    private Gif cursorToGif(Cursor c) {
        // Columns are read by position, so the column arrays in getGif and getAllGifs must keep
        // the order _id, filename, stats, media_url.
        return new Gif(c.getLong(0), c.getString(1), c.getString(2), c.getString(3));
    }
}
