/*
 * Simulates the system's sync scheduling behind ContentResolver in tests. requestSync records the
 * request, tells listeners it is pending and posts a start to the main looper. The start finds the
 * app's sync adapter service by its declared authority and account type, then creates and binds
 * it, marks the status active and calls startSync as the system. The adapter's onFinished clears
 * the active mark and posts an unbind followed by another start, which runs only if a request
 * arrived in the meantime. The listener list and the active set are static and touched from
 * several threads, so they use concurrent collections and reset clears them.
 */
package com.galveto.yellow;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part that Robolectric 4.18.1 leaves out: the sync manager behind ContentResolver. A
 * requested sync is pending until the sync manager starts it: it binds the service an app declares
 * with the action android.content.SyncAdapter for the authority and account type, and starts its
 * adapter as the system, which runs the sync on a thread of its own; once the adapter reports the
 * sync finished, the service is unbound and a sync requested meanwhile starts. The sync status
 * listeners are told when a sync is requested, starts and ends. Registered for every run in
 * robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    /**
     * Copy-on-write lets changed iterate safely while a listener is added or removed on another
     * thread, such as the adapter's sync thread.
     */
    private static final List<SyncStatusObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Holds the statuses of syncs now running. Membership is what isSyncActive reports, and start
     * will not begin a second run while a status is in this set.
     */
    private static final Set<Status> active = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // The base shadow keeps the request count and extras on the status, which start later
        // reads.
        ShadowContentResolver.requestSync(account, authority, extras);
        changed(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
        // Starting is posted rather than run inline, so the caller returns first. Several requests
        // made before the looper runs collapse into one sync, because start zeroes the count.
        new Handler(Looper.getMainLooper()).post(() -> start(account, authority));
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // Every listener is told of every change, whatever mask it passed, and the callback itself
        // serves as the handle for removal.
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        // Pending means requests have been counted but not yet taken by start. A pair that was
        // never requested has a null status and counts as not pending.
        return status != null && status.syncRequests > 0;
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        // The status is fetched with creation allowed, so an unknown pair gets an empty status,
        // which is never in the active set.
        return active.contains(getStatus(account, authority, true));
    }

    /** Starts the pending sync unless it was cancelled, or waits for the one running. */
    private static void start(Account account, String authority) {
        Status status = getStatus(account, authority, true);
        Intent intent = syncAdapter(account, authority);
        // Nothing happens when the request was cancelled (count zero), when a sync for the pair is
        // already running (its onFinished calls start again), or when no adapter service matches.
        if (status.syncRequests == 0 || active.contains(status) || intent == null) {
            return;
        }
        try {
            // The service class is loaded by name from the resolved intent, created through
            // Robolectric's controller, and then bound directly through onBind.
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.get().onBind(intent));
            // The count is zeroed before the sync begins, so requests arriving while it runs raise
            // the count again and cause the follow-up start to run a sync.
            status.syncRequests = 0;
            active.add(status);
            // One notification covers both the pending count dropping to zero and the sync turning
            // active.
            changed(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            ISyncContext finished = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    // This runs on the adapter's own thread, so the unbind and the restart are
                    // posted back to the main looper, where the service was created.
                    active.remove(status);
                    changed(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        service.unbind().destroy();
                        start(account, authority);
                    });
                }
            };
            // startSync runs under the system identity. It only hands the work to the adapter,
            // which runs it on its own thread and later calls onFinished.
            ShadowAccountManagerAuthenticator.asSystem(() -> adapter.startSync(finished, authority, account,
                    status.syncExtras));
        } catch (ClassNotFoundException | RemoteException e) {
            // A service class that cannot be loaded, or a binder call that fails, surfaces as an
            // unchecked exception from the posted start task.
            throw new IllegalStateException(e);
        }
    }

    /** The intent that binds the app's sync adapter for the authority and account type, or null. */
    private static Intent syncAdapter(Account account, String authority) {
        Context context = RuntimeEnvironment.getApplication();
        // Only services in the app's own package are searched.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // Both the authority and the account type in the service's sync-adapter xml must
            // match; the first matching service wins.
            if (authority.equals(attribute(context, info, "contentAuthority"))
                    && account.type.equals(attribute(context, info, "accountType"))) {
                return intent.setClassName(context, info.serviceInfo.name);
            }
        }
        return null;
    }

    private static String attribute(Context context, ResolveInfo info, String name) {
        // Reads the named attribute from the sync-adapter xml linked under the
        // android.content.SyncAdapter meta-data.
        return ShadowAccountManagerAuthenticator.metaDataAttribute(context, info, "android.content.SyncAdapter",
                "sync-adapter", name);
    }

    private static void changed(int which) {
        // changed is called both from the main looper and from the adapter's thread, so listeners
        // must accept either thread.
        for (SyncStatusObserver observer : observers) {
            observer.onStatusChanged(which);
        }
    }

    @Resetter
    public static void reset() {
        // Static state outlives a single test, so the base statuses, the listeners and the active
        // syncs are all cleared between tests.
        ShadowContentResolver.reset();
        observers.clear();
        active.clear();
    }
}
