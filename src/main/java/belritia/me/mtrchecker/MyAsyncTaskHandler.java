/*
 * Defines two downloads built on MyAsyncTask. GetServerStatus sends the device id and database
 * version to a status API and returns the reply text. GetDatabase replaces the local SQLite file
 * while a progress dialog is shown. It closes the shared database before the download starts and
 * opens a new Database once it finishes, so the file is not overwritten while MainActivity's
 * handle is open.
 */
package belritia.me.mtrchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.File;

public class MyAsyncTaskHandler {

    public static class GetServerStatus extends MyAsyncTask {

        String dbVersion;
        String deviceId;

        public GetServerStatus(String deviceId, String dbVersion, AsyncResponse delegate) {
            super(delegate);
            this.dbVersion = dbVersion;
            this.deviceId = deviceId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Query values are concatenated as given, without URL encoding.
            String api = "https://status-server.example/mtrChecker/api.php?deviceId=" + deviceId + "&dbVer=" + this.dbVersion;
            Log.d("DownloadService", api);
            // Null when the request fails, otherwise the body text.
            return downloadContent(api);
        }
    }

    public static class GetDatabase extends MyAsyncTask {
        private String dbUrl;
        private Activity activity;
        private ProgressDialog dialog;

        private static final String DB_NAME = "mtr_db.sqlite";


        public GetDatabase(Activity activity, String dbUrl, AsyncResponse delegate) {
            super(delegate);
            this.dbUrl = dbUrl;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Downloads over the file that Database opens.
            File f = activity.getDatabasePath(DB_NAME);
            return downloadFile(dbUrl, f.getPath());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before doInBackground starts writing the file.
            MainActivity.getDb().close();
            dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setTitle(R.string.database_downloading);
            // A maximum of 1 keeps the bar valid until the first progress update supplies the real
            // length.
            dialog.setMax(1);
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[1] is the content length and values[0] the bytes written so far, as published
            // by downloadFile.
            dialog.setMax(values[1]);
            dialog.setProgress(values[0]);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.d("DownloadService", "finished!");
            dialog.dismiss();
            dialog.hide();
            // The delegate has already been called by super by this point. This also runs when the
            // download failed, and then reopens whatever file is at the path.
            MainActivity.setDb(new Database(activity));
        }
    }
}
