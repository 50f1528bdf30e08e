/*
 * Handles connectivity broadcasts. When the intent carries extras and Networking reports a
 * connection, it calls PelnoTecObject.savePendingObjects; otherwise it only writes log lines.
 */
package com.pelnotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class PelnoTecReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PelnoTecReciever", "Network connectivity change");
		// Intents without extras are ignored. When disconnected, a line is logged only if
		// EXTRA_NO_CONNECTIVITY is true, which defaults to false.
		if (intent.getExtras() != null) {
			boolean connected = Networking.isNetworkConnected(context);
			if (connected) {
				Log.d("PelnoTecReciever", "Network connected");
				PelnoTecObject.savePendingObjects();
			} else
				if (intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY,
					Boolean.FALSE)) {
				Log.d("app", "There's no network connectivity");
			}
		}
	}
}
