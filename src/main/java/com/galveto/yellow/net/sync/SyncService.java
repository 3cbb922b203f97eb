package com.galveto.yellow.net.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galveto.yellow.util.AppLog;

/**
 * The SyncService component manages SyncAdapter instantiation and hands its
 * binder to the sync framework.
 */
public class SyncService extends Service {
    /**
     * Static, so every service instance shares one adapter. The lock keeps concurrent onCreate
     * calls from building two.
     */
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set syncAdapter. Android runs onCreate before onBind.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log("LISTINGS SYNC SERVICE CREATED");
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("LISTINGS SYNC SERVICE DESTROYED");
    }
}
