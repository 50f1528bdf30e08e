package com.pelnotec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class gives support for uploading such as a formed image, an audio file or other files.
 *
 */
public class NetworkUploadTask extends AsyncTask<String, Integer, String>{
    private int mHTTPResponseCode;

    private String mUrl;
    private File mFile;
    private Progress mProgress;
    private Context mContext;
    private String mDescription;
    private UploadCompletionBlock mCompletion;

    private PowerManager.WakeLock mWakeLock;

    private String mDownloadedContents;

    private long totalSize;

    /**
     * Creates an upload task which uploads the given file
	 * to the url which is passed as first parameter.
	 *
     * @param url				The location to upload the file to
     * @param fileToUpload		The file to be uploaded up to the PelnoTec server
     * @param fileDescription	A description of the file
     * @param context			The application context
     * @param progress			A receiver to give feedback of the upload progress
     * @param completion		The upload completion block to perform once the file is uploaded
     */
    public NetworkUploadTask(String url, File fileToUpload, String fileDescription, Context context, Progress progress, UploadCompletionBlock completion) {
        this.mContext = context;
        this.mProgress = progress;
        this.mCompletion = completion;
        this.mUrl = url;
        this.mDescription = fileDescription;
        this.mFile = fileToUpload;
    }

    /**
     * Uploads the file to the given URL as the NetworkUploadTask was constructed.
     *
     */
    @Override
    protected String doInBackground(String... arg0) {

    	// A new client and context are created for each task, so no connection state is shared
    	// between uploads.
    	HttpClient client = new DefaultHttpClient();
    	HttpContext localContext = new BasicHttpContext();
    	HttpPut httpPut = new HttpPut(mUrl);

        try {
        	PelnoTecMultipartEntity entity = new PelnoTecMultipartEntity(
				new PelnoTecMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

        	entity.addPart("element", new FileBody(mFile));
        	// Set after the listener is created but before execute, so the total is known before
        	// any bytes are reported.
        	totalSize = entity.getContentLength();

        	httpPut.addHeader("X-Pelnotec-Application-Key", (PelnoTec.getAppKey() == null)?"": PelnoTec.getAppKey());
        	httpPut.addHeader("X-Pelnotec-SessionToken-Key", (SSOManager.getSessionID() == null)?"":SSOManager.getSessionID());
        	httpPut.addHeader("X-Pelnotec-Environment-Key", (PelnoTec.getAppEnvKey() == null)?"":PelnoTec.getAppEnvKey());
        	// setHeader replaces any earlier description header, whereas the key headers above are
        	// added.
        	httpPut.setHeader("description", mDescription);

        	httpPut.setEntity(entity);

        	HttpResponse response = client.execute(httpPut, localContext);

        	// The body is read whatever the HTTP status. Success or failure is taken from the code
        	// inside the JSON body.
        	mDownloadedContents = EntityUtils.toString(response.getEntity());


        } catch (Exception e) {
          // On failure mDownloadedContents stays null. onPostExecute then fails to parse it and
          // reports ERROR_OBJ.
          System.out.println(e);
        }
        return mDownloadedContents;
    }

    /**
     * Load a wake lock and set the progress to 0
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // keep the CPU awake while the upload runs
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. It is released
        // in onPostExecute, and the two must stay paired.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        mProgress.callback(0);
    }

    /**
     * Informs the Progress Receiver of the updated upload percentage.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mProgress.callback(progress[0]);
    }

    /**
     * Releases the wake lock, reports 100% progress and passes the parsed upload result to the completion block.
     */
    @Override
    protected void onPostExecute(String result) {
        // Released before any callback runs, so a callback that throws cannot leave the lock held.
        mWakeLock.release();
        // 100 is reported even when the upload or parsing failed. The completion block carries the
        // real outcome.
        mProgress.callback(100);
        
        Log.d("RCNetworkUploadTask", "Result: " + result);
        try {
            JSONObject obj = new JSONObject(result);

            PelnoTecStatus status = PelnoTecStatus.parseResponse(obj); 
            // A null status is reported as ERROR_OBJ so the completion block always receives a
            // status.
            if (status == null) {
                mCompletion.callback(null, PelnoTecStatus.ERROR_OBJ);
                return;
            }
            
            if(status.getCode() == PelnoTecStatus.STATUS_OKAY) {
            	// url, name and type are read from the top level of the response, not from the
            	// nested object used for the status.
            	String url = obj.getString("url");
            	String name = obj.getString("name");
            	int type = obj.getInt("type");
            	PelnoTecFile file = new PelnoTecFile(url, name, type);
            	mCompletion.callback(file, status);
            } else {
            	mCompletion.callback(null, status);
            }
        } catch (Exception e) {
        	// Parse errors, including a null result, end here and reach the completion block as
        	// ERROR_OBJ with no file.
        	e.printStackTrace();
        	mCompletion.callback(null, PelnoTecStatus.ERROR_OBJ);
        }
    }
}
