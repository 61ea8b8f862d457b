/*
 * Keeps one SQLite file in the app's private database directory and runs raw queries against it.
 * The constructor resolves that directory and opens the file read-write into db. Each later update
 * call overwrites the whole file with the given bytes and then reopens it. onCreate and onUpgrade
 * are empty, so the schema comes entirely from the copied file.
 */
package belritia.me.mtrchecker;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Database extends SQLiteOpenHelper {

    /**
     * Static, so every instance shares it; each constructor call resets it to the parent of
     * getDatabasePath plus a trailing slash.
     */
    private static String DB_PATH = "";
    private SQLiteDatabase db;
    private final Context context;
    private static final String DB_NAME = "mtr_db.sqlite";
    public Database(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;

        File dbFile = context.getDatabasePath(DB_NAME);
        File dbDir = dbFile.getParentFile();
        if (dbDir != null && !dbDir.exists()) {
            dbDir.mkdirs();
        }
        DB_PATH = dbFile.getParent() + "/";

        // openOrCreateDatabase creates a missing file, so this is false only when SQLite can
        // neither open nor create it, and then db stays null.
        boolean checkDB = checkDataBase();
        if (checkDB) {
            Log.d("DownloadService", "checkDatabase = true");
            this.open();
        } else Log.d("DownloadService", "checkDatabase = false");
    }

    /* Check whether the database file in the app's private storage can be opened (it is created if missing).
     @return true if it could be opened, false otherwise */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            Log.d("storage", myPath);
            checkDB = SQLiteDatabase.openOrCreateDatabase(new File(myPath), null);

        } catch (SQLiteException e) {
            //database could not be opened or created.
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    public boolean open() {
        boolean result = false;
        try {
            String myPath = DB_PATH + DB_NAME;
            // On failure db is set to null, so query must not be called until open has returned
            // true.
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            Log.d("DownloadService", "open = true");
            result = true;
        } catch (SQLException sqle) {
            db = null;
            Log.d("DownloadService", "open = false");
        }

        return result;
    }

    /* Writes the given stream over the database file in the app's private storage.
     This is done by transferring bytestream. */
    public void copyDataBase(InputStream myInput) throws IOException {

        //Open the output file
        String outFileName = DB_PATH + DB_NAME;
        // Passing false truncates the existing file, so the new content replaces it instead of
        // being appended.
        OutputStream myOutput = new FileOutputStream(outFileName, false);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each chunk writes only the length
        // bytes actually read.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public synchronized void close() {

        // The handle opened in open is separate from the helper's own, so both need closing.
        if(db != null) db.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public Cursor query(String str) {
        return db.rawQuery(str, null);
    }

    public Boolean update(byte[] eContent) {

        // Any open handle is closed before the file is overwritten; with no handle,
        // getReadableDatabase makes the helper create the file if it is absent.
        if(db != null) this.close();
        else this.getReadableDatabase();

        try {
            InputStream ins = new ByteArrayInputStream(eContent);
            this.copyDataBase(ins);
        } catch (IOException e) {
            // A failed copy surfaces as an Error instead of a false return, so the caller sees
            // false only when reopening fails.
            throw new Error("Unable to create database");
        }

        return this.open();
    }
}
