package com.pelnotec.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Static helpers that run HTTP requests as AsyncTasks and report the status code and body text
 * through NetworkCallback.
 *
 * Static helpers that start API requests and track the ones still running.
 */
public class Networking {

    private static final String TAG = Networking.class.getCanonicalName();
    /*
     * Keeps track of all of the ongoing network operations
     */
    private static Map<String, AsyncTask> networkCalls = new HashMap<String, AsyncTask>();
    private static PelnoTecDataSource dbResponseCache;

    public static final int RESULT_OK = 200;
    /**
     * Reported when the request body cannot be written.
     */
    public static final int RESULT_UNKNOWN_ERROR = -1;
    /**
     * Reported before any request is made, when no network is connected.
     */
    public static final int RESULT_NO_NETWORK = 9001;

    /**
     * Basic callback for network operations.
     *
     * <p/>
     * The networkCallback will have the result from the server with the params
     * resultText and httpRequestResult. The callback can return an integer
     * which is a HTTP response code. The most common ones are:
     * <p/>
     * 200 - OK
     * <p/>
     * 201 - Resource created
     * <p/>
     * 202 - Request has been accepted for processing, but the processing has
     * not been completed.
     * <p/>
     * 203 - Non-Authoritative Information. The server successfully processed
     * the request, but is returning information that may be from another
     * source.
     * <p/>
     * 204 - No Content. The server successfully processed the request, but is
     * not returning any content.
     * <p/>
     * 205 - Reset Content, which means to reset the view
     * <p/>
     * Every other response code should be considered a failure.
     */
    public static interface NetworkCallback {
        /**
         * @param resultText        String sent from the server.
         * @param httpRequestResult integer that corresponds to the final HTTP status code
         *                          sent with the request(s)
         */
        public void callback(int httpRequestResult, String resultText);
    }

    /**
     * This is a enum identifying <code>makeAPICall</code> what request type to
     * execute.
     */
    public static enum RequestType {
        POST, GET, DELETE, PUT
    }

    // Requested caching behaviour for makeAPICall; currently every call uses
    // the network.
    public static enum CacheType {
        NO_CACHING,
        ONLY_USE_CACHE,
        ONLY_USE_NETWORK,
        TRY_CACHE_ELSE_NETWORK,
        TRY_NETWORK_ELSE_CACHE,
        FROM_CACHE_THEN_NETWORK
    }


    // Lazily creates the response cache. Created once on first use; the Context argument is not
    // read.
    private static PelnoTecDataSource getResponseCache(Context context) {
        // Lazy creation without locking. Call it from one thread only.
        if (dbResponseCache == null) {
            dbResponseCache = new PelnoTecDataSource();
        }
        return dbResponseCache;
    }

    /**
     * Makes an API call.
     *
     * @param callback    Called when API call completes. Note: callback
     *                    must be castable/usable on the UI thread, and can't be slow. To
     *                    receive callbacks off main thread, make a class that implements
     *                    NetworkCallback that handles background, then launches background
     *                    thread with a callback to the UI thread. Errors and unhandled
     *                    exceptions may occur otherwise.
     * @param requestType Enum for GET, POST, DELETE, etc.
     * @param URL         URL for call.
     * @param params      params for call.
     * @throws IllegalStateException if called when application keys have not been
     *                               yet passed to PelnoTec. Call PelnoTec.setApplicationKeys() first.
     *                               Use the application context if your activity has not started.
     */
    static void makeAPICall(NetworkCallback callback, RequestType requestType,
                            String URL, final JSONObject params) {
        // Defaults to NO_CACHING.
        makeAPICall(callback, requestType, URL, params, CacheType.NO_CACHING);
    }


    /**
     * Makes an API call.
     *
     * @param callback    Called when API call completes. Note: callback
     *                    must be castable/usable on the UI thread, and can't be slow. To
     *                    receive callbacks off main thread, make a class that implements
     *                    NetworkCallback that handles background, then launches background
     *                    thread with a callback to the UI thread. Errors and unhandled
     *                    exceptions may occur otherwise.
     * @param requestType Enum for GET, POST, DELETE, etc.
     * @param URL         URL for call.
     * @param params      params for call.
     * @param cacheType   Requested caching behaviour; currently only logged.
     * @throws IllegalStateException if called when application keys have not been
     *                               yet passed to PelnoTec. Call PelnoTec.setApplicationKeys() first.
     *                               Use the application context if your activity has not started.
     */
    static void makeAPICall(final NetworkCallback callback, final RequestType requestType,
                            final String URL, final JSONObject params, final CacheType cacheType) {
        // PelnoTec.mContext must be set first. It is needed for the connectivity check below.
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with "
                            + "a valid context before calling this!"
            );
        }

        Log.d(TAG, "Request Type: " + requestType + ", URL: " + URL + ", params: " + params + ", cacheType: " + cacheType);

        // Calls with the same URL and the same params JSON text share this key, so a later put
        // replaces the earlier task in the map.
		/*
         * Ongoing calls are tracked by URL and params; identical calls are
         * still executed.
		 */
        final String mapKey = URL + params;
        if (networkCalls.containsKey(mapKey)) {
        //TODO: change data on callback
        }

		/*
         * Check to see if there is a network conenction
		 *
		 * If no connection, call the callback with a value of RESULT_NO_NETWORK
		 */
        ConnectivityManager conMgr = (ConnectivityManager) PelnoTec.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // checking if network is available
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // With no connected network, the callback fires synchronously with RESULT_NO_NETWORK and a
        // null result, and nothing is added to networkCalls.
        // With no connection the callback runs right away, on the calling thread, with null text.
        // No task is created.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            callback.callback(RESULT_NO_NETWORK, null);
            return;
        }

        // Removes the map entry before the caller's callback runs, so the entry lives only while
        // the request is in flight.
        // Wraps the caller's callback so the map entry is removed before the result is passed on.
        NetworkCallback clearMapCallback = new NetworkCallback() {
            @Override
            public void callback(int httpRequestResult, String resultText) {
                networkCalls.remove(mapKey);
                callback.callback(httpRequestResult, resultText);
            }
        };

        // initiating the network task
		/*
         * Create and execute a Network Request with the stringified JSON
		 * params.
		 */
        NetworkRequestTask nrt = new NetworkRequestTask(
                clearMapCallback, requestType, URL,
                (params != null ? params.toString() : "")
        );
        // An identical call overwrites the earlier entry. The first one to finish removes the key
        // for both.
        networkCalls.put(mapKey, nrt);
        // The thread pool lets requests run in parallel instead of one after another on
        // AsyncTask's default serial executor.
        nrt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Builds "?a=1&b=2": every pair gets a trailing "&", and the last one is cut off. Names and
     * values are appended as given, without encoding. An empty list gives "".
     *
     * Evaulates {@link BasicNameValuePair}s into a clean usable string for a
     * GET Request. Returns String in format of "?[key]=[value]&[key]=[value]"
     *
     * @param params List<Object>
     * @return String
     */
    static String getGetURLParams(ArrayList<BasicNameValuePair> params) {
        // Names and values are appended as given, without URL encoding. [(a,1),(b,2)] gives
        // "?a=1&b=2". An empty list gives "".
        String newUrlEnd;

        // If the parameter list is empty, return an empty string immediately.
        if (params.isEmpty()) {
            return "";
        }

        newUrlEnd = "?";

        // Iterate through each name value, and add it to the URL
        // with an ampersand between them
        for (BasicNameValuePair pair : params) {
            newUrlEnd += pair.getName() + "=" + pair.getValue();
            newUrlEnd += "&";
        }

        // Removing the last character & from URL as it's added in the above
        // step
        newUrlEnd = newUrlEnd.substring(0, newUrlEnd.length() - 1);

        return newUrlEnd;
    }

    // convert the InputStream to a String
    /**
     * Decodes the stream as UTF-8 and puts "\n" after every line, the last one included. So
     * "a\r\nb" becomes "a\nb\n". Null input returns null, and so does a read error, as the body
     * is then incomplete.
     */
    static String inputStreamToStringConverter(InputStream in) {
        if (in == null) {
            return null;
        }

        String strLine = "";
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            try {
                isr = new InputStreamReader(in, "utf-8");
                br = new BufferedReader(isr);

                strLine = br.readLine();

                while (strLine != null) {
                    sb.append(strLine);
                    sb.append("\n");
                    strLine = br.readLine();
                }

            } finally {
                if (br != null) {
                    // Closing the BufferedReader also closes the reader and stream beneath it.
                    br.close();
                }

                if (isr != null) {
                    isr.close();
                }
            }

        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            return null;
        }

        return sb.toString();
    }

    /**
     * True only when the active network's state is CONNECTED. False when there is no active
     * network.
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }



}
