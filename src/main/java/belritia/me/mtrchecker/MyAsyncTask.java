/*
 * Runs HTTP GET downloads on an AsyncTask worker thread and hands the result to an AsyncResponse
 * delegate on the UI thread. Subclasses override doInBackground and call downloadContent to get
 * the body as text, or downloadFile to stream it to a path. Both first check that a host name
 * resolves, then report progress as pairs of bytes so far and total length through
 * publishProgress. Any exception, interruption or cancellation ends a download with null rather
 * than propagating.
 */
package belritia.me.mtrchecker;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class MyAsyncTask extends AsyncTask<Void, Integer, Object> {

    /**
     * Receives the doInBackground result; it must be non-null by the time the task finishes, since
     * onPostExecute calls it without a check.
     */
    public AsyncResponse delegate = null;

    public MyAsyncTask(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * AsyncTask calls this on the UI thread after doInBackground returns, but not after the task
     * was cancelled, so the delegate only sees completed runs.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        delegate.processFinish(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    /**
     * Yields null unless a subclass overrides it, so the delegate then receives null.
     */
    @Override
    protected Object doInBackground(Void... params) {
        return null;
    }

    /**
     * Connectivity is judged by whether the host name resolves; a lookup failure throws, is
     * caught, and leaves result false.
     */
    private boolean isInternetAvailable() {
        boolean result = false;
        try {
            Log.d("DownloadService", "isInternetAvailable");
            InetAddress ipAddress = InetAddress.getByName("www.google.com.hk");
            if (!ipAddress.equals("")) {
                Log.d("DownloadService", "isInternetAvailable = true");
            }
            result = !ipAddress.equals("");
        } catch (Exception e) {
            Log.d("DownloadService", "Exception - " + e);
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns the response body decoded as UTF-8, with each line followed by a newline, or null
     * when the lookup fails or any exception occurs, including an interrupt.
     */
    protected String downloadContent(String url) {
        Log.d("DownloadService", "getJson");
        HttpURLConnection conn = null;
        boolean localFetch = false;
        if (localFetch == false) {
            try {
                if (isInternetAvailable()) {
                    URL url_address = new URL(url);
                    conn = (HttpURLConnection) url_address.openConnection();
                    // A read may stall 10 seconds and connecting 15 seconds before a timeout
                    // exception ends the download with null.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    Log.d("connStatus", Integer.toString(conn.getResponseCode()));

                    // Thread.interrupted also clears the flag; the thrown exception is caught
                    // below, so the method returns null.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // This is -1 when the server sends no length, and it is passed to
                    // publishProgress unchanged here.
                    int lengthOfFile = conn.getContentLength();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    int total = 0;
                    while ((line = reader.readLine()) != null) {
                        // Counts each line's bytes in the platform charset without its terminator,
                        // so total can stay below lengthOfFile.
                        total += line.getBytes().length;
                        publishProgress(total, lengthOfFile);
                        sb.append(line + "\n");
                    }
                    reader.close();
                    String result = sb.toString();
                    Log.d("DownloadService result", result);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early return, so the connection is released.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;

    }

    /**
     * Streams the response to filePath in 4096-byte chunks, overwriting any existing file there.
     */
    protected String downloadFile(String url, String filePath) {
        Log.d("DownloadService", "getJson");
        HttpURLConnection conn = null;
        boolean localFetch = false;
        InputStream in = null;
        OutputStream out = null;
        if (localFetch == false) {
            try {
                if (isInternetAvailable()) {
                    URL url_address = new URL(url);
                    conn = (HttpURLConnection) url_address.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    Log.d("connStatus", Integer.toString(conn.getResponseCode()));
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    int count;
                    int lengthOfFile = conn.getContentLength();
                    Log.d("lengthOfFile", Integer.toString(lengthOfFile));

                    in = conn.getInputStream();
                    byte[] data = new byte[4096];
                    int total = 0;

                    StringBuilder sb = new StringBuilder();
                    out = new BufferedOutputStream(new FileOutputStream(filePath));

                    // Cancellation is checked once per chunk; with a 10000-byte body, progress
                    // goes 4096, 8192, then 10000.
                    while ((count = in.read(data)) != -1) {
                        if (isCancelled()) {
                            in.close();
                            return null;
                        }
                        total += count;
                        // Progress is skipped when the length is unknown (-1), so receivers never
                        // get a non-positive maximum from this method.
                        if (lengthOfFile > 0) {
                            publishProgress(total, lengthOfFile);
                        }
                        out.write(data, 0, count);
                    }

                    // Nothing is appended to sb, so success returns an empty string while failure
                    // or cancellation returns null.
                    String result = sb.toString();
                    Log.d("DownloadService result", result);
                    return result;
                }
            } catch (Exception e) {
                Log.d("DownloadService error", e.toString());
                e.printStackTrace();
            } finally {
                // Closing out flushes the buffered bytes into the file; errors from closing are
                // swallowed.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

}
