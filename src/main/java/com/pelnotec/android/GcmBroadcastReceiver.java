package com.pelnotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM message intents and hands each to NotificationService, holding a wake lock so the
 * device stays awake until the service has handled it and calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.pelnotec.android.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> sWakeLocks =
            new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setClass(context, NotificationService.class);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PelnoTec:GcmBroadcastReceiver");
        synchronized (sWakeLocks) {
            int id = sNextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            wakeLock.acquire(60 * 1000);
            sWakeLocks.put(id, wakeLock);
        }
        if (context.startService(service) == null) {
            completeWakefulIntent(service);
        }
    }

    /**
     * Releases the wake lock taken when the intent was received.
     *
     * @return true if the intent held a wake lock that was still held
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sWakeLocks) {
            PowerManager.WakeLock wakeLock = sWakeLocks.get(id);
            sWakeLocks.remove(id);
            if (wakeLock == null || !wakeLock.isHeld()) {
                return false;
            }
            wakeLock.release();
            return true;
        }
    }
}
