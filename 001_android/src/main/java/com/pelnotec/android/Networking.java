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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Static helpers that run HTTP requests as AsyncTasks and report the status code and body text
 * through NetworkCallback.
 */
public class Networking {

	private static final String TAG = Networking.class.getCanonicalName();

	public static final int RESULT_OK = 200;
	public static final int RESULT_UNKNOWN_ERROR = -1;
	public static final int RESULT_NO_NETWORK = 9001;
    private static Map<String, AsyncTask> networkCalls = new HashMap<String, AsyncTask>();

	private static PelnoTecDataSource dbResponseCache;

	/**
	 * Created once on first use; the Context argument is not read.
	 */
	private static PelnoTecDataSource getResponseCache(Context c) {
		if (dbResponseCache == null) dbResponseCache = new PelnoTecDataSource();
		return dbResponseCache;
	}

	public enum RequestType {
		POST, GET, DELETE, PUT
	}

	public enum CacheType {
		NO_CACHING, ONLY_USE_CACHE, ONLY_USE_NETWORK, TRY_CACHE_ELSE_NETWORK, TRY_NETWORK_ELSE_CACHE, FROM_CACHE_THEN_NETWORK
	}

	public interface NetworkCallback {
		public void callback(int httpResponseCode, String result);
	}

    static void makeAPICall(NetworkCallback callback, RequestType requestType, String URL, JSONObject params) {
        makeAPICall(callback, requestType, URL, params, CacheType.NO_CACHING);
    }

	static void makeAPICall(final NetworkCallback callback,	RequestType requestType, String URL, JSONObject params, final CacheType cacheType) {
		Log.d(TAG, "Request Type: " + requestType + ", URL: " + URL + ", params: " + params + ", cacheType: " + cacheType);
        // Calls with the same URL and the same params JSON text share this key, so a later put
        // replaces the earlier task in the map.
        final String mapKey = URL + params;
        if (networkCalls.containsKey(mapKey)) {
            //TODO: change data on callback
        }
		// checking if network is available
		ConnectivityManager conMgr = (ConnectivityManager) PelnoTec.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// With no connected network, the callback fires synchronously with RESULT_NO_NETWORK and a
		// null result, and nothing is added to networkCalls.
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			callback.callback(RESULT_NO_NETWORK, null);
			return;
		}

        // Removes the map entry before the caller's callback runs, so the entry lives only while
        // the request is in flight.
        NetworkCallback clearMapCallback = new NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                Networking.networkCalls.remove(mapKey);
                callback.callback(httpResponseCode, result);
            }
        };

		// initiating the network task
		final NetworkRequestTask task = new NetworkRequestTask(clearMapCallback, requestType, URL, params != null ? params.toString() : "");

        networkCalls.put(mapKey, task);

		// run on the thread pool so requests can execute in parallel
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { params });

	}

	/**
	 * Builds "?a=1&b=2": every pair gets a trailing "&", and the last one is cut off. Names and
	 * values are appended as given, without encoding. An empty list gives "".
	 */
	static String getGetURLParams(ArrayList<BasicNameValuePair> params) {
		if (params.isEmpty())
			return "";

		String newUrlEnd = "?";
		for (NameValuePair pair : params) {
			newUrlEnd += pair.getName() + "=" + pair.getValue();
			newUrlEnd += "&";
		}
		newUrlEnd = newUrlEnd.substring(0, newUrlEnd.length() - 1);
		return newUrlEnd;
	}

	// convert the InputStream to a String
	static String inputStreamToStringConverter(InputStream in) {
		if (in == null) {
			return null;
		}
		String strLine = "";
		StringBuilder sb = new StringBuilder();

		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			isr = new InputStreamReader(in, "utf-8");
			br = new BufferedReader(isr);

			while ((strLine = br.readLine()) != null) {
				sb.append(strLine);
				sb.append("\n");
			}
		} catch (UnsupportedEncodingException e) {
			// TODO: send error
		} catch (IOException e) {
			// TODO: send error
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
			} catch (IOException e) {
				// TODO: send error
			}
		}

		return sb.toString();
	}

}
