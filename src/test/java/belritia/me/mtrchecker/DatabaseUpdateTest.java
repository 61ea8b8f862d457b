/*
 * Covers the database update offered at start. Accepting downloads the served database and stores
 * its version under "dbVer". Declining finishes the activity. A failed download, an already
 * current version or an unreachable server leave the stored version alone, and the last two show
 * no offer.
 */
package belritia.me.mtrchecker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseUpdateTest extends AppTest {

    private String storedDbVer() {
        // "0" is returned when no version was ever stored.
        return prefs().getString("dbVer", "0");
    }

    @Test
    public void firstStartOffersTheUpdateAndYesDownloadsTheDatabase() throws Exception {
        startWithDatabase();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // "2" matches StatusServer.DB_VERSION, the version the server sends with its offer.
        assertEquals("2", storedDbVer());
        Cursor cursor = MainActivity.getDb().query("SELECT ename FROM stations WHERE station_id = 1");
        assertTrue(cursor.moveToFirst());
        assertEquals("Central", cursor.getString(0));
    }

    @Test
    public void anUpdateWithADatabaseFilesBytesLeavesItReadable() throws Exception {
        startWithDatabase();
        Database db = MainActivity.getDb();
        // Feeds the installed database file's own bytes back through update, then checks that the
        // data can still be read.
        assertTrue(db.update(Files.readAllBytes(app.getDatabasePath("mtr_db.sqlite").toPath())));
        Cursor cursor = db.query("SELECT ename FROM stations WHERE station_id = 1");
        assertTrue(cursor.moveToFirst());
        assertEquals("Central", cursor.getString(0));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredVersion() throws Exception {
        startServer();
        MainActivity activity = start(true);
        // The server is stopped after the offer but before Yes, so the download fails; clearing
        // the field keeps stopServer from stopping it twice.
        server.stop();
        server = null;
        updateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", storedDbVer());
    }

    @Test
    public void noSendsTheAppBackAndFinishes() throws Exception {
        startServer();
        MainActivity activity = start(true);
        updateDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("0", storedDbVer());
    }

    @Test
    public void aCurrentDatabaseOrNoServerOffersNothing() throws Exception {
        assertNull(updateDialog(start(true)));
        // Resets the static state so that the second start in the same test behaves like a fresh
        // process.
        newProcess();
        startServer();
        // commit writes synchronously, so the version is in place before start reads it.
        prefs().edit().putString("dbVer", "2").commit();
        assertNull(updateDialog(start(true)));
    }
}
