package com.pelnotec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a local file off the UI thread, telling the Progress receiver how far it
 * got and the completion block how it ended.
 */
public class NetworkDownloadTask extends AsyncTask<String, Integer, Integer> {
    private String mUrl;
    private String mFileName;
    private Context mContext;
    private Progress mProgress;
    private DownloadCompletionBlock mCompletion;

    private PowerManager.WakeLock mWakeLock;

    /**
     * @param url        Location of where the file can be downloaded from
     * @param fileName   Local file to save to
     * @param context    The application context
     * @param progress   A receiver to give feedback of the download progress
     * @param completion The download completion block to perform once the file is saved
     */
    public NetworkDownloadTask(String url, String fileName, Context context, Progress progress,
            DownloadCompletionBlock completion) {
        mUrl = url;
        mFileName = fileName;
        mContext = context;
        mProgress = progress;
        mCompletion = completion;
    }

    /**
     * Load a wake lock and set the progress to 0
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        if (mProgress != null) {
            mProgress.callback(0);
        }
    }

    @Override
    protected Integer doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return PelnoTecStatus.STATUS_DOWNLOAD_ERROR;
            }
            // -1 when the server does not say how long the file is: then only 0 and 100 are told.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(mFileName);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        publishProgress((int) (done * 100 / total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return PelnoTecStatus.STATUS_OKAY;
        } catch (Exception e) {
            Log.e("NetworkDownloadTask", "Download failed: " + e);
            return PelnoTecStatus.STATUS_DOWNLOAD_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mProgress != null) {
            mProgress.callback(progress[0]);
        }
    }

    /**
     * Releases the wake lock, reports 100% progress and passes the outcome to the completion block.
     */
    @Override
    protected void onPostExecute(Integer code) {
        mWakeLock.release();
        if (mProgress != null) {
            mProgress.callback(100);
        }
        if (mCompletion != null) {
            mCompletion.callback(new PelnoTecStatus(code, code == PelnoTecStatus.STATUS_OKAY
                    ? "File downloaded." : "Error downloading the file."));
        }
    }
}
