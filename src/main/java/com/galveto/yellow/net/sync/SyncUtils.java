/*
 * Static helpers tie the app's AccountManager account to its sync adapter and local content
 * provider. Most methods start with findAccount, which creates the AccountManager lazily, lists
 * accounts of the app's type and caches the first one in shared static fields that later calls
 * reuse and overwrite. Auth tokens come from AccountManager, either through an Activity or by
 * blocking the caller. refreshAuthToken replaces a stale token by requesting a new one with the
 * stored user id and password. Server JSON becomes DTO lists through Gson, and syncListAndDelete
 * reconciles such a list against the local datasource as one batch of provider operations.
 */
package com.galveto.yellow.net.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.datasource.BaseDatasource;
import com.galveto.yellow.model.dto.BaseDTO;
import com.galveto.yellow.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SyncUtils {

    /**
     * The account from the most recent findAccount call; nearly every public method overwrites it.
     */
    private static Account account;
    /**
     * The array from the last account lookup; triggerRefresh reads a null value as not connected.
     */
    private static Account[] accounts;
    /**
     * Created lazily by whichever method runs first, so each method checks it or calls findAccount
     * before use.
     */
    public static AccountManager accountManager;
    static boolean connected = false;
    /**
     * Holds the token from the last refreshAuthToken call.
     */
    private static String authToken = null;

    public static String fetchAuthToken(Activity activity) {

        String token = null;
        Bundle result = null;

        // findAccount also initialises accountManager, which the next call needs.
        account = findAccount(activity);

        if (account != null) {
            // Passing the Activity lets the authenticator show its own screen when the user must
            // act; getResult then blocks until the authenticator finishes. The result is null when
            // there is no account, when one of the caught exceptions occurs, or when the bundle
            // has no token.
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account,
                    "Full access", null, activity, null, null);
            try {
                result = future.getResult();
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
            if (result != null) {
                token = result.getString(AccountManager.KEY_AUTHTOKEN);
            }
        }
        return token;
    }

    /**
     * A later DTO with the same id replaces an earlier one. For ids 1, 2, 1 the map holds two
     * entries, and id 1 maps to the third DTO.
     */
    private static <T extends BaseDTO> HashMap<Long, T> indexById(List<T> dtolist) {
        HashMap<Long, T> entries = new HashMap<Long, T>();
        for (T dto : dtolist) {
            entries.put(dto.getId(), dto);
        }
        return entries;
    }

    public static <T extends BaseDTO> List<T> parseDtoList(InputStream inputStream, Class<T[]> classType) {

        InputStreamReader reader = new InputStreamReader(inputStream);
        // Dates are read with an unpadded month and day, a two-digit year and a 12-hour clock with
        // an AM/PM marker.
        Gson gson = new GsonBuilder().setDateFormat("M/d/yy hh:mm a").create();
        T[] list = gson.fromJson(reader, classType);
        // Gson gives null for empty input, which is turned into a JsonParseException. The returned
        // list is fixed-size and backed by the parsed array.
        if (list == null) {
            throw new JsonParseException("Unable to parse Json.");
        } else {
            return Arrays.asList(list);
        }
    }

    /**
     * Same parsing as the stream version, but from a string already in memory.
     */
    public static <T extends BaseDTO> List<T> parseDtoList(String json, Class<T[]> classType) {
        Gson gson = new GsonBuilder().setDateFormat("M/d/yy hh:mm a").create();
        T[] list = gson.fromJson(json, classType);

        if (list == null) {
            throw new JsonParseException("Unable to parse Json.");
        } else {
            return Arrays.asList(list);
        }
    }

    public static void createAccount(final Activity activity, final LatLng loc) {
        if (accountManager == null) {
            accountManager = AccountManager.get(activity);
        }

        // With no Activity passed, the authenticator's screen is not launched; its Intent comes
        // back in the result bundle instead. The callback runs on the main thread because no
        // Handler is given.
        accountManager.addAccount("com.galveto.yellow",
                "Full access", null, null, null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bundle;
                        try {
                            bundle = future.getResult();
                            AppLog.log("AUTHTHING: Account created!");
                            AppLog.log("AUTHTHING: Got the bundle " + bundle);
                            bundle.putBoolean("IS_FACEBOOK", false);

                            Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);

                            // The location is optional; when it is present, it travels to the
                            // account screen as lat and lon extras.
                            if (loc != null) {
                                intent.putExtra("lat", loc.latitude);
                                intent.putExtra("lon", loc.longitude);
                            }

                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    /**
     * Helper function to trigger a sync.
     *
     * @param context Any valid Context
     */


    public static void triggerRefresh(Context context) {

        account = findAccount(context);

        if (accounts == null) {
            AppLog.log("Please connect first");
            Toast.makeText(context, "Please connect ACCOUNT manager to SyncAdapter first", Toast
                    .LENGTH_SHORT).show();
        } else {
            if (account == null) {
                AppLog.log("ACCOUNT IS NULL ON TriggerRefresh");
            } else {
                // Marks the account syncable for the provider and turns on automatic sync.
                ContentResolver.setIsSyncable(account, "com.galveto.yellow", 3);
                ContentResolver.setSyncAutomatically(account, "com.galveto.yellow", true);
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
                // The old periodic sync is removed with the same extras first, so repeated calls
                // keep a single schedule. The period is 43200 seconds, which is 12 × 3600, or
                // every 12 hours.
                ContentResolver.removePeriodicSync(account, "com.galveto.yellow", extras);
                ContentResolver.addPeriodicSync(account, "com.galveto.yellow", extras, 43200);

                // Also asks for an immediate sync, apart from the periodic schedule.
                requestSync(context);
            }
        }
    }

    /**
     * Local rows missing on the server are kept.
     */
    public static <T extends BaseDTO> void syncList(List<T> serverEntries, Uri uri,
                                                    BaseDatasource dao, ContentResolver cr) {
        syncListAndDelete(serverEntries, uri, dao, cr, false);
    }


    /**
     * Compares local rows with the server list and builds inserts, updates and deletes that run
     * together in one applyBatch. For example, with local ids 1, 2, 3 and server ids 2, 3
     * (changed), 4: row 2 is equal and skipped, 3 is updated, 4 is inserted, and 1 is deleted only
     * when deleteMissing is true.
     */
    public static <T extends BaseDTO> void syncListAndDelete(List<T> serverEntries, Uri uri,
                                                             BaseDatasource dao, ContentResolver cr, boolean deleteMissing) {
        //Prepare batch of database operations (not to be run yet)
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // Index server entries by id for lookup
        HashMap<Long, T> serverIndex = indexById(serverEntries);

        //Walk local entries, and mark reconciliation to be "update" or "delete"
        for (BaseDTO entry : (List<BaseDTO>) dao.getAll()) {
            // Row URIs are the collection uri with the id added as a last path segment.
            Long id = entry.getId();
            T merge = serverIndex.get(id);

            // The matched entry is removed from the index, so whatever remains after the loop must
            // be inserted.
            if (merge != null) {
                //Determine if record is different. If so, make it to "update"
                serverIndex.remove(id);

                Uri update = uri.buildUpon().appendPath(id.toString()).build();

                // Change detection relies on the DTO's equals.
                if (!merge.equals(entry)) {
                    AppLog.log("YELLOW LIST SYNC Scheduling update: " + update);
                    batch.add(dao.buildUpdate(update, merge));
                    AppLog.log("update batch size:: " + batch.size());
                } else {
                    AppLog.log("YELLOW LIST SYNCNo action: " + update);
                }
            } else {
                //Entry is missing on the server

                if (deleteMissing) {
                    //Delete
                    Uri deleteUri = uri.buildUpon().appendPath(id.toString()).build();
                    AppLog.log("YELLOW LIST SYNCScheduling delete: " + deleteUri);
                    batch.add(dao.buildDelete(deleteUri));
                }
            }
        }

        //Add inserts
        for (T entry : serverIndex.values()) {
            AppLog.log("YELLOW LIST SYNCScheduling insert: entry_id=" + entry.getId());
            batch.add(dao.buildInsert(uri, entry));
        }

        AppLog.log("YELLOW LIST SYNCMerge solution ready. Applying batch update");

        // Failures are only printed. The change notification below is still sent, even if the
        // batch did not apply.
        try {
            cr.applyBatch("com.galveto.yellow", batch);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // Notify observers of changes to the database
        cr.notifyChange(uri, null, false);
    }

    /**
     * Unlike the list parsers, empty input yields null here instead of an exception.
     */
    public static <T extends BaseDTO> T parseDto(String json, Class<T> classType) {
        Gson gson = new GsonBuilder().setDateFormat("M/d/yy hh:mm a").create();
        return gson.fromJson(json, classType);
    }

    public static void removeAllAccounts(Context context) {
        if (accountManager == null) {
            accountManager = AccountManager.get(context);
        }

        // Refreshes the cached array, so after removal it still lists these accounts until the
        // next lookup.
        accounts = accountManager.getAccountsByType("com.galveto.yellow");

        AppLog.logTagged("YELLOW LIST SYNC", "Accounts to remove: " + accounts.length);
        for (Account account : accounts) {
            // Removal with no callback is asynchronous, so the accounts may still exist when this
            // method returns.
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * True only while a sync is running; a pending sync or no account gives false.
     */
    public static boolean isSyncing(Context context) {

        boolean syncing = false;
        account = findAccount(context);
        if (account != null) {
            if (ContentResolver.isSyncActive(account, "com.galveto.yellow")) {
                syncing = true;
            } else if (ContentResolver.isSyncPending(account, "com.galveto.yellow")) {
                // a pending sync is not reported as syncing
            }
        }
        return syncing;
    }

    /**
     * Blocks the calling thread. With notifyAuthFailure false, no notification is shown when the
     * user must act. Returns null on failure, and when there is no account.
     */
    public static String getAuthTokenBlocking(Context context) {

        if (accountManager == null) {
            // The system service gives the same AccountManager as AccountManager.get.
            accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        }

        account = findAccount(context);
        if (account == null) {
            return null;
        }

        try {
            // The false flag means no notification is shown if the user must sign in again. In
            // that case null is returned.
            return accountManager.blockingGetAuthToken(account, "Full access", false);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Cancels any active or pending sync of this provider for the account found. A null account
     * widens the cancel to every account.
     */
    public static void cancelSync(Context context) {
        account = findAccount(context);
        ContentResolver.cancelSync(account, "com.galveto.yellow");
    }

    /**
     * Fetches the cached token, invalidates it so AccountManager stops returning it, and asks the
     * server for a new one. The new token is stored under the Full access type and kept in the
     * static field. An IOException from the server request reaches the caller.
     */
    public static String refreshAuthToken(Context context) throws IOException {
        // Getting invalid authToken from AccountManager, requesting new one
        // from oAuth server
        AppLog.log("Getting fresh authToken.");
        String oAuthToken = SyncUtils.getAuthTokenBlocking(context);
        account = findAccount(context);

        if (account == null) {
            // No account available
            return null;
        }

        accountManager.invalidateAuthToken("com.galveto.yellow", oAuthToken);

        // The stored user id is preferred; the account name is the fallback when none was saved.
        String userId = accountManager.getUserData(account, "id");

        if (userId == null) {
            userId = account.name;
        }

        String oAuthPassword = accountManager.getPassword(account);

        AppLog.log("REFRESH AUTH, Requesting new oAuthToken.");

        authToken = UserFunctions.requestAccessToken(userId, oAuthPassword, "com.galveto.yellow");

        accountManager.setAuthToken(account, "Full access", authToken);

        AppLog.log("REFRESH AUTH, Got new oAuthToken.");

        return SyncUtils.authToken;
    }

    /**
     * Only the first account of the app's type is used; with several, the order from
     * getAccountsByType decides which.
     */
    private static Account findAccount(Context context) {
        if (accountManager == null) {
            accountManager = AccountManager.get(context);
        }

        // GetAccounts data from AccountManager
        accounts = accountManager.getAccountsByType("com.galveto.yellow");

        if (accounts.length > 0)
            account = accounts[0];
        else
            account = null;

        return account;
    }

    private static void requestSync(Context context) {
        account = findAccount(context);
        if (account != null) {
            // Pass the settings flags by inserting them in a bundle
            Bundle settingsBundle = new Bundle();
            // A manual, expedited request runs at once, ignoring the auto-sync setting and
            // backoff. The custom string reaches the adapter in its sync extras.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putString("CUSTOMTHING", "This is a custom message.");
      
            /*
             * Request the sync for the default account, authority, and
             * manual sync settings
             */
            ContentResolver.requestSync(account, "com.galveto.yellow", settingsBundle);

        }
    }
}
