package com.pelnotec.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The asynchronous background task responsible for the network aspects of the PelnoTec Networking work.
 *
 */
public class NetworkRequestTask extends AsyncTask<Object, Object, String>{
	private static final String TAG = "NetworkRequestTask";
    private int mHTTPResponseCode;

    private Networking.NetworkCallback mTaskHandler = null;

    private Networking.RequestType mReqType;
    private String mUrl, mRequestParams;

    private String mDownloadedContents;

    /**
     * Creates a new network request task that's responsible for performing the network request
     *
     * @param callback    The network callback that will receive notifications from onPostExecute
     * @param reqType	The request type to use to initiate the task
     * @param url		Location of where the file can be downloaded from
     * @param reqParams		The parameters of request in JSON ready to be sent as the body of the request
     */
    public NetworkRequestTask(Networking.NetworkCallback callback, Networking.RequestType reqType, String url, String reqParams) {
        mTaskHandler = callback;
        mReqType = reqType;
        mUrl = url;
        mRequestParams = reqParams;
    }

    /**
     * Handles performing the network request and returning the downloaded JSON.
     *
     */
    @Override
    protected String doInBackground(Object... arg0) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoInput(true);


            // The method and doOutput must be set before connect. PUT and POST need doOutput to
            // write a body. Any request type not listed is sent as GET.
            switch (mReqType) {
                case DELETE:
                    urlConnection.setRequestMethod("DELETE");
                    break;
                case PUT:
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.addRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                    break;
                case POST:
                    urlConnection.setRequestMethod("POST");
                    urlConnection.addRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                	break;
                default:
                    urlConnection.setRequestMethod("GET");
                    Log.d("Hodor", "Request in GET method...");
                	break;
            }

            // A null key or session is sent as an empty header value instead of leaving the header
            // out.
            urlConnection.addRequestProperty("X-Pelnotec-Application-Key", (PelnoTec.getAppKey() == null)?"": PelnoTec.getAppKey());
            urlConnection.addRequestProperty("X-Pelnotec-SessionToken-Key", (SSOManager.getSessionID() == null) ? "":SSOManager.getSessionID());
            urlConnection.addRequestProperty("X-Pelnotec-Environment-Key", (PelnoTec.getAppEnvKey() == null)?"":PelnoTec.getAppEnvKey());
            // key and session values are masked so they don't end up in the log
            Log.d("NetworkRequest", "Headers: X-Pelnotec-Application-Key(" + ((PelnoTec.getAppKey() == null)?"": "***") +"), " +
                                    "X-Pelnotec-SessionToken-Key("+ ((SSOManager.getSessionID() == null) ? "" : "***") +"), " +
                                    "X-Pelnotec-Environment-Key(" + ((PelnoTec.getAppEnvKey() == null)?"":PelnoTec.getAppEnvKey()) +"), " );
            urlConnection.connect();

            // Only PUT and POST write a body. writeBytes sends only the low eight bits of each
            // char, so the parameters are expected to be ASCII text.
            if(mReqType == Networking.RequestType.PUT || mReqType == Networking.RequestType.POST) {
                try {
                    DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                    printout.writeBytes(mRequestParams);
                    printout.flush();
                    printout.close();
                } catch (Exception e) {
                    mTaskHandler.callback(-1, "Params Error.");
                }
            }

            // Only HTTP 200 has its body read. Any other code leaves mDownloadedContents null.
            mHTTPResponseCode = urlConnection.getResponseCode();
            if (mHTTPResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = null;
                try {
                    in = urlConnection.getInputStream();
                    mDownloadedContents = Networking.inputStreamToStringConverter(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch(Exception e) {
            // Any failure yields null contents. mHTTPResponseCode stays 0 if the exception came
            // before the response code was read.
            e.printStackTrace();
            mDownloadedContents = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return mDownloadedContents;
    }

    /**
     * Notifies the network request's callback of the results of the network call.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The URL and the full response body are written to the debug log.
        Log.d(TAG, "URL: "+ mUrl + ", responseCode: " + mHTTPResponseCode +", result: "+result);
        if(mTaskHandler != null){
            // Concatenating with "" turns a null result into the string "null", so the callback
            // never receives null.
            mTaskHandler.callback(mHTTPResponseCode, result+"");
        }
    }
}
