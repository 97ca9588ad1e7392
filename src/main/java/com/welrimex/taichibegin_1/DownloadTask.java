/*
 * Downloads a file over HTTPS in the background, writing it to a local path while reporting
 * percentage progress for one MovieItem to a DownloadManager. execute takes the URL as its first
 * argument and the destination path as its second. onPreExecute takes a partial wake lock that
 * onPostExecute or onCancelled releases. doInBackground returns a message only for a non-200
 * response; success, cancellation and exceptions all return null.
 */
package com.welrimex.taichibegin_1;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context mContext;
    private DownloadManager mDownloadManager;
    private MovieItem mMovieItem;
    private PowerManager.WakeLock mWakeLock;
    private int mPercentage = 0;

    public DownloadTask(Context context, DownloadManager downloadManager, MovieItem movieItem) {
        mContext = context;
        mDownloadManager = downloadManager;
        mMovieItem = movieItem;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            // The cast means a plain http URL throws ClassCastException, which the catch below
            // turns into a null result.
            connection = (HttpsURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            Log.i("JointLocks", "file length: "+fileLength);
            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(sUrl[1]);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // read returns -1 at end of stream, which ends the loop; the finally block then closes
            // both streams.
            while ((count = input.read(data)) > 0) {
                // stop when the task has been cancelled
                if (isCancelled()) {
                    input.close();
                    // Returning after cancellation makes AsyncTask call onCancelled instead of
                    // onPostExecute, so the manager never gets onDownloadFinished for this item.
                    return null;
                }
                total += count;
                output.write(data, 0, count);
                if (fileLength > 0) { // only if total length is known
                    // Multiplying before dividing, with total as a long, keeps precision without
                    // overflow: 2048 of 8192 bytes gives 204800 / 8192 = 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        // Reporting 0 before any bytes arrive lets the manager show the download as started.
        mDownloadManager.onDownloadProgressUpdate(mMovieItem, 0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The latest percentage is stored so getPercentage can be polled between updates.
        mPercentage = progress[0];
        mDownloadManager.onDownloadProgressUpdate(mMovieItem, mPercentage);
    }

    @Override
    protected void onPostExecute(String result) {
        // This release balances the acquire in onPreExecute, so the device is not kept awake after
        // the download finishes.
        mWakeLock.release();
        mDownloadManager.onDownloadFinished(mMovieItem, result);
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
    }

    public int getPercentage() {
        return mPercentage;
    }
}
