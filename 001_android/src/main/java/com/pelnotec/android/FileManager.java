package com.pelnotec.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * The {@link FileManager} enables developers to upload and download files with ease.
 *
 * <p>The {@link FileManager} class makes it easy to move files between
 * a mobile device and the online PelnoTec server.</p>
 *
 */
public class FileManager {

    private static final String TAG = FileManager.class.getName();

    /**
     * Downloads a file.
     *
     * @param downloadUrl
     * @param fileName
     * @param context
     * @param progress download progress object
     * @param completionBlock
     */
    public static NetworkDownloadTask downloadFile(String downloadUrl, String fileName, Context context, Progress progress, DownloadCompletionBlock completionBlock){
        // The task is started here and returned, so the caller keeps a handle on the running
        // download.
        NetworkDownloadTask download = new NetworkDownloadTask(downloadUrl, fileName, context, progress, completionBlock);
        download.execute((String[]) null);
        return download;
    }

    /**
     * Uploads a file to the PelnoTec server.
     *
     * @param file        file to upload
     * @param progress    upload progress object
     * @param completion  upload completion block
     * @param description description of the file to upload
     */
    public static void uploadFile(File file, final Progress progress,
                                  final UploadCompletionBlock completion, String description) {

        // Both progress and completion are required. A missing one throws on the calling thread
        // before any task is created.
        if(progress == null) {
            throw new IllegalArgumentException("progress is null.");
        }

        if(completion == null) {
            throw new IllegalArgumentException("completion is null.");
        }

        // A logged-out user gets the completion at once on the calling thread, with a null first
        // argument and status code 0. No upload starts.
        if(!SSOManager.isUserLoggedIn()){
            completion.callback(null, new PelnoTecStatus(0, "User Not logged in!"));
            return;
        }

        // Create the URL to upload to
        String url = Constants.FILE_MANAGER_BASE + Constants.FILE_UPLOAD;

        // Upload the file
        final NetworkUploadTask upload = new NetworkUploadTask(url, file, description, PelnoTec.mContext, progress,
                completion);
        // Uploads go to the serial executor, so they run one at a time in submission order. They
        // use the context stored by PelnoTec.setApplicationKeys.
        upload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (String[]) null);
    }
}
