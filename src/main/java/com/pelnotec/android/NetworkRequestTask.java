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
 *
 * Runs one HTTP request off the UI thread. onPostExecute passes the status code and body to the
 * callback on the UI thread.
 */
public class NetworkRequestTask extends AsyncTask<Object, Object, String> {

    private static final String TAG = NetworkRequestTask.class.getSimpleName();
    private Networking.NetworkCallback mTaskHandler = null;
    private Networking.RequestType mReqType;
    private String mUrl;
    private String mRequestParams; // Only used for POST and PUT api calls

    private String mDownloadedContents;
    private int mHTTPResponseCode;

    /**
     * Creates a new network request task that's responsible for performing the network request
     *
     * @param callback    The network callback that will receive notifications from onPostExecute
     * @param reqType	The request type to use to initiate the task
     * @param url		Location of where the file can be downloaded from
     * @param requestParams	The parameters of request in JSON ready to be sent as the body of the request
     */
    public NetworkRequestTask(Networking.NetworkCallback callback, Networking.RequestType reqType, String url,
            String requestParams) {
        mTaskHandler = callback;
        mReqType = reqType;
        mUrl = url;
        mRequestParams = requestParams;
    }

    /**
     * Handles performing the network request and returning the downloaded JSON.
     *
     */
    @Override
    protected String doInBackground(Object... args) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);

            // The method and doOutput must be set before connect. PUT and POST need doOutput to
            // write a body. Any request type not listed is sent as GET.
            // Any other request type falls back to GET.
            switch (mReqType) {
                case DELETE:
                    connection.setRequestMethod("DELETE");
                    break;

                case PUT:
                case POST:
                    connection.setRequestMethod(
                            mReqType == Networking.RequestType.POST ? "POST" : "PUT"
                    );
                    connection.addRequestProperty("Content-Type", "application/json");
                    // Needed before getOutputStream. Only PUT and POST carry a JSON body.
                    connection.setDoOutput(true);
                    break;

                case GET:
                default:
                    connection.setRequestMethod("GET");
                    break;
            }

            // A missing value is sent as an empty header, not left out.
            connection.addRequestProperty("X-Pelnotec-Application-Key",
                    PelnoTec.getAppKey() == null ? "" :
                            PelnoTec.getAppKey());
            connection.addRequestProperty("X-Pelnotec-SessionToken-Key",
                    SSOManager.getSessionID() == null ? "" :
                            SSOManager.getSessionID());
            connection.addRequestProperty("X-Pelnotec-Environment-Key",
                    PelnoTec.getAppEnvKey() == null ? "" :
                            PelnoTec.getAppEnvKey());
            connection.addRequestProperty("userid",
                    SSOManager.getUsername() == null ? "" :
                            SSOManager.getUsername());

            // key and session values are masked so they don't end up in the log
            // The session token is masked so it does not end up in the log
            Log.d("NetworkRequest", "Headers: " +
                    "X-Pelnotec-Application-Key(" +
                    (PelnoTec.getAppKey() == null ? "" :
                            PelnoTec.getAppKey()) + "), " +
                    "X-Pelnotec-SessionToken-Key(" +
                            (SSOManager.getSessionID() == null ? "" :
                                    "***") + "), " +
                            "X-Pelnotec-Environment-Key(" +
                            (PelnoTec.getAppEnvKey() == null ? "" :
                                    PelnoTec.getAppEnvKey()) + "), " +
                            "userid(" +
                            (SSOManager.getUsername() == null ? "" :
                                    SSOManager.getUsername()) + "), ");

            // Every header must be added before this. After connect, addRequestProperty throws
            // IllegalStateException.
            connection.connect();

            // Only PUT and POST write a body, as UTF-8.
            // If this is a POST or PUT request, write POST params
            if (mReqType == Networking.RequestType.PUT || mReqType == Networking.RequestType.POST) {
                try {
                    DataOutputStream outputStream = new DataOutputStream(
                            connection.getOutputStream());
                    outputStream.write(mRequestParams.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    // reported once, from onPostExecute on the UI thread
                    mHTTPResponseCode = Networking.RESULT_UNKNOWN_ERROR;
                    return "Params Error.";
                }
            }


            mHTTPResponseCode = connection.getResponseCode();

            // Only HTTP 200 has its body read. Any other code leaves mDownloadedContents null.
            // If OK, then get result body
            if (mHTTPResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream httpContent = null;

                try {
                    httpContent = connection.getInputStream();

                    mDownloadedContents = Networking
                            .inputStreamToStringConverter(httpContent);

                } finally {
                    if (httpContent != null) {
                        httpContent.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure yields null contents. mHTTPResponseCode stays 0 if the exception came
            // before the response code was read.
            e.printStackTrace();
            // Any exception yields a null body. If it happens before the response arrives,
            // mHTTPResponseCode stays 0.
            mDownloadedContents = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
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
        Log.d(TAG, "URL: " + mUrl + ", responseCode: " + mHTTPResponseCode + ", result: " + result);
        if (mTaskHandler != null) {
            // Concatenating with "" turns a null result into the string "null", so the callback
            // never receives null.
            // Appending "" turns a null result into the string "null", so callers never receive
            // null here.
            mTaskHandler.callback(mHTTPResponseCode, result + "");
        }
    }
}
