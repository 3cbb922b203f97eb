/*
 * Syncs three reference tables from the server into the local content provider and reports client
 * state back to the server. onPerformSync blocks for an auth token and stores server configuration
 * in shared preferences. It then runs a Looper on the sync thread while a TaskThread downloads
 * amenities, special dishes and cuisines. handleTaskResult merges each downloaded stream by task
 * id into the provider as one batch of inserts, updates and deletes. The cuisines result (id 505)
 * clears syncPending and posts the looper quit, after which onPerformSync sends the version code
 * and location. authToken, handler, taskThread, syncResult and syncPending are shared per-sync
 * state held in instance fields.
 */
package com.galveto.yellow.net.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.galveto.yellow.concurrency.SyncDownloadTask;
import com.galveto.yellow.concurrency.TaskThread;
import com.galveto.yellow.constants.AppText;
import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.AmenitiesDatasource;
import com.galveto.yellow.model.datasource.BaseDatasource;
import com.galveto.yellow.model.datasource.CuisinesDatasource;
import com.galveto.yellow.model.dto.BaseDTO;
import com.galveto.yellow.model.dto.BusinessAmenitiesDTO;
import com.galveto.yellow.model.dto.BusinessCuisinesDTO;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.MapUtility;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that downloads configuration, amenities, cuisines and special dishes
 * from the server and merges them into the local content provider.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static boolean enabled = true;
    /**
     * Read by updateServerState for the app version name; the other methods reach the context
     * through getContext().
     */
    public Context context;
    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver contentResolver;
    /**
     * The auth token for the current sync request.
     */
    private String authToken = null;
    /**
     * The account for the sync request.
     */
    private Account account;

    /**
     * Used only in onPerformSync, to block for the auth token.
     */
    private final AccountManager accountManager;

    /**
     * Bound to the sync thread's Looper in runSyncLoop, and null until a sync first reaches that
     * point, which onSyncCanceled checks.
     */
    private Handler handler;
    /**
     * Created again by each startDownloads call, with the auth token current at that moment.
     */
    TaskThread taskThread;
    /**
     * Replaced at the start of each onPerformSync so that handleTaskResult and the merges count
     * into that run's stats.
     */
    private SyncResult syncResult;
    /**
     * True from startDownloads until the cuisines result is handled; quitIfDone ends the loop only
     * once it is false.
     */
    private boolean syncPending = false;

    /**
     * Posting through handler runs both quits on the looper thread, after anything already queued
     * there. quitIfDone goes first and stops the Looper only if syncPending has been cleared, and
     * then the task thread is stopped.
     */
    private void finishThread(final TaskThread thread) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                quitIfDone();
                thread.quit();
            }
        });
    }

    /**
     * Constructor. Obtains access to the content resolver and account
     * manager.
     *
     * @param context        The context the sync adapter runs in.
     * @param autoInitialize The value of the auto-initialize flag.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        contentResolver = context.getContentResolver();
        accountManager = AccountManager.get(context);
    }

    /**
     * Both requests share one Params object, so the location request also carries the version_code
     * and user_id added for the first. This runs after the download loop ends, with the token that
     * fetchConfigs may have refreshed.
     */
    private void updateServerState(String authToken) throws IOException, JSONException {
        Params p = new Params();

        // -----Update Current Version Code to Server------ //
        p.add("version_code", Utility.getAppVersionName(context));
        p.add("user_id", SharedPreferencesManager.getUserId());

        JSONParser.getJson("https://api.listings.example/apiv3_1/updateversioncode", p, authToken);


        // ------Update Current Latitude and Longitude of the User to Server----- //
        LatLng currentLocation = MapUtility.getCurrentLocation();
        p.add("lat", String.valueOf(currentLocation.latitude));
        p.add("lng", String.valueOf(currentLocation.longitude));

        JSONParser.getJson("https://api.listings.example/apiv3_1/updatecurrentlatlong", p, authToken);
    }

    /**
     * A null response is skipped and the stored values are kept. A missing key makes getString or
     * getInt throw JSONException, which onPerformSync catches before the downloads start.
     */
    private void fetchConfig() throws IOException, JSONException {
        AppLog.log("syncdata starts ");
        JSONObject json = fetchConfigs();
        if (json != null) {
            SharedPreferencesHelper.putString("base_url", json.getString(AppText.KEY_BASE_URL));
            SharedPreferencesHelper.putInt("latest_version_code", json.getInt("android_version_code"));
            SharedPreferencesHelper.putString("latest_version_name", json.getString("android_version_name"));
        }
    }

    /**
     * After a 401 statusCode it refreshes the authToken field and retries once; a second failure
     * is returned without another check. The refreshed field is the token that startDownloads and
     * updateServerState later use.
     */
    private JSONObject fetchConfigs() throws IOException, JSONException {
        JSONObject json = JSONParser.getJson("https://api.listings.example/apiv3_1/configs", authToken);
        if (json == null) {
            return null;
        }
        if (json.has("statusCode") && json.getInt("statusCode") == 401) {
            AppLog.log("REFRESH AUTH, Status code is 401.");
            authToken = SyncUtils.refreshAuthToken(getContext());
            json = JSONParser.getJson("https://api.listings.example/apiv3_1/configs", authToken);
            AppLog.log("REFRESH AUTH, Requesting base URL.");
        }

        return json;
    }

    /**
     * Turns the calling sync thread into a Looper thread. Looper.prepare must come before new
     * Handler() so the handler binds to this thread. Downloads start before loop() because loop()
     * blocks until quitIfDone or onSyncCanceled quits it.
     */
    private void runSyncLoop() {
        Looper.prepare();

        handler = new Handler();

        startDownloads();

        // Quitting by owner is done by calling Looper.quit when your job has ended
        Looper.loop();
    }

    /**
     * Runs on the looper thread by way of finishThread; while syncPending is still true it does
     * nothing and the loop keeps running.
     */
    final void quitIfDone() {
        if (!syncPending) {
            AppLog.log("All sync operations complete!");
            handler.getLooper().quit();
        }
    }

    /**
     * mergeEntries treats a null result from this parse as a failed download.
     */
    public <T extends BaseDTO> List<T> parseList(InputStream stream, Class<T[]> dtoClass) {
        return SyncUtils.parseDtoList(stream, dtoClass);
    }

    public void startDownloads() {
        // Reads authToken here, so it must run after fetchConfigs has had the chance to refresh
        // it.
        taskThread = new TaskThread(this, authToken);

        SyncDownloadTask amenitiesTask = new SyncDownloadTask("https://api.listings.example/apiv3_1/amenities", 502);
        SyncDownloadTask specialDishesTask = new SyncDownloadTask("https://api.listings.example/apiv3_1/specialdishes", 509);
        SyncDownloadTask cuisinesTask = new SyncDownloadTask("https://api.listings.example/apiv3_1/cuisines", 505);

        // Raised before any task is submitted, so quitIfDone keeps the loop alive until the 505
        // branch lowers it.
        syncPending = true;

        taskThread.submitTask(amenitiesTask);
        // Tasks run in submission order and 505 ends the loop, so the special dishes go before it.
        taskThread.submitTask(specialDishesTask);
        taskThread.submitTask(cuisinesTask);
    }

    /**
     * Dispatches a finished download by task id: 502 is amenities, 509 is special dishes and 505
     * is cuisines. A null stream is counted once in numIoExceptions and its merge is skipped. The
     * switch still runs for a null stream, so a failed 505 download still ends the loop. Merge
     * errors are logged and swallowed here, so a failure in one table does not stop the others.
     */
    public void handleTaskResult(InputStream inputStream, int id, TaskThread taskThread) {
        boolean isNull = false;
        if (inputStream == null) {
            syncResult.stats.numIoExceptions++;
            isNull = true;
            AppLog.log("Held a bad stream of taskId = " + id);
        }
        try {
            switch (id) {
                case 502:
                    if (!isNull) {
                        syncAmenities(inputStream, syncResult, new AmenitiesDatasource(getContext()));
                    }
                    break;
                case 505:
                    try {
                        if (!isNull) {
                            syncCuisines(inputStream, syncResult, new CuisinesDatasource(getContext()));
                        }
                    } finally {
                        // Reached only for 505, after its merge finished, failed or was skipped. A
                        // 502 result alone never ends the loop.
                        syncPending = false;
                        finishThread(taskThread);
                    }
                    break;
                case 509:
                    if (!isNull) {
                        mergeSpecialDishes(inputStream, syncResult);
                    }
                    break;
                default:
                    // An unknown id is only logged; it neither merges data nor ends the loop.
                    AppLog.log("\"Why is this here??\" - onTaskCompleted()");
                    break;
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.log("IOException =" + e.getMessage());
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            AppLog.log("OperationApplicationException =" + e.getMessage());
        } catch (RemoteException e) {
            e.printStackTrace();
            AppLog.log("RemoteException =" + e.getMessage());
        }
    }

    /**
     * Merges special dishes without mergeEntries, reading the local rows by column position from a
     * cursor. For example, server ids {1, 2} and local ids {2, 3} give a compare for 2 (updated
     * only if a field differs), a delete for 3 and an insert for 1, all applied in one batch.
     */
    public void mergeSpecialDishes(InputStream inputStream, SyncResult syncResult) throws OperationApplicationException, RemoteException, IOException {
        ContentResolver resolver = getContext().getContentResolver();

        AppLog.log("listings: SyncAdapterParsing SpecialDish Json");
        InputStreamReader json = new InputStreamReader(inputStream);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields in the incoming JSON must follow this pattern, or parsing fails.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        Gson gson = gsonBuilder.create();
        List<SpecialDishDTO> specialDishesDTOs = new ArrayList<SpecialDishDTO>();

        try {
            // On a JsonParseException the method returns before any database work, leaving the
            // table unchanged.
            specialDishesDTOs = Arrays.asList(gson.fromJson(json, SpecialDishDTO[].class));
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }

        inputStream.close();

        AppLog.log("listings: SyncAdapterJSON Parsing complete. Found " + specialDishesDTOs.size() + " special dishes");

        /**
         * Build hash table of incoming entries
         */
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        HashMap<String, SpecialDishDTO> entryMap = new HashMap<String, SpecialDishDTO>();

        for (SpecialDishDTO specialDishDTO : specialDishesDTOs) {
            AppLog.log("SpecialDish name:: " + specialDishDTO.getName() + "SpecialDishDTO desc:: " + specialDishDTO.getDescription());
            // The id is keyed as a string so it matches the cursor's string id; for duplicate ids
            // the last one in the list wins.
            entryMap.put(specialDishDTO.getId().toString(), specialDishDTO);
        }

        AppLog.log("listings: SyncAdapterFetching SpecialDishes for merge");
        Uri uri = TableContract.specialDishUri;
        // Columns are read by position below, so specialDishColumns must list id, business id,
        // name, description, price, created, updated, published flag and image path in that order.
        Cursor cursor = resolver.query(uri, TableContract.specialDishColumns, null, null, null);
        assert cursor != null;

        AppLog.log("listings: SyncAdapterFound " + cursor.getCount() + " SpecialDish. Computing merge solution...");

        // Scan cursor for updates
        String cursorId;
        String businessId;
        String name;
        String description;
        String price;
        String created;
        String updated;
        String isPublished;
        String imagePath;
        while (cursor.moveToNext()) {
            // numEntries counts the local rows examined, not the incoming ones.
            syncResult.stats.numEntries++;

            cursorId = cursor.getString(0);
            businessId = cursor.getString(1);
            name = cursor.getString(2);
            description = cursor.getString(3);
            price = cursor.getString(4);
            created = cursor.getString(5);
            updated = cursor.getString(6);
            isPublished = cursor.getString(7);
            imagePath = cursor.getString(8);

            AppLog.log("cursor SPECIAL DISHES counter:: " + cursorId);

            SpecialDishDTO match = entryMap.get(cursorId);

            if (match != null) {
                AppLog.log("SpecialDish match !null:: ");
                // Entry exists. Remove from entry map to prevent insert later.
                entryMap.remove(cursorId);
                // Check to see if the entry needs to be updated
                Uri existingUri = TableContract.specialDishUri.buildUpon()
                        .appendPath((cursorId)).build();

                AppLog.log("json name SPECIAL DISH:: " + match.getName() + " db existing name:: " + name);

                // An update is scheduled only when some non-null incoming field differs from the
                // stored text. name is compared case-sensitively and the other fields ignoring
                // case, and a null incoming field never triggers an update.
                if ((match.getBusinessId() != null && !match.getBusinessId().toString().equalsIgnoreCase(businessId)) ||
                        (match.getName() != null && !match.getName().equals(name)) ||
                        (match.getDescription() != null && !match.getDescription().toString().equalsIgnoreCase(description)) ||
                        (match.getPrice() != null && !match.getPrice().toString().equalsIgnoreCase(price)) ||
                        (match.getCreated() != null && !match.getCreated().toString().equalsIgnoreCase(created)) ||
                        (match.getUpdated() != null && !match.getUpdated().toString().equalsIgnoreCase(updated)) ||
                        (match.getPublished() != null && !match.getPublished().equalsIgnoreCase(isPublished)) ||
                        (match.getImagePath() != null && !match.getImagePath().equalsIgnoreCase(imagePath))) {
                    // Update existing record
                    AppLog.log("listings: SyncAdapterScheduling update SPECIAL DISH: " + existingUri + " URI: " + uri);
                    // Once any field differs, the update writes every column, including null
                    // values from the DTO.
                    batch.add(ContentProviderOperation.newUpdate(existingUri)
                            .withValue("_id", match.getId())
                            .withValue("business_id", match.getBusinessId())
                            .withValue("name", match.getName())
                            .withValue("description", match.getDescription())
                            .withValue("price", match.getPrice())
                            .withValue("created", match.getCreated())
                            .withValue("updated", match.getUpdated())
                            .withValue("isPublised", match.getPublished())
                            .withValue("image", match.getImagePath())
                            .build());
                    AppLog.log("update SPECIAL DISHES batch size:: " + batch.size());
                    syncResult.stats.numUpdates++;
                } else {
                    AppLog.log("listings: SyncAdapterNo action: " + existingUri);
                }
            } else {
                AppLog.log("SPECIAL DISHES match null:: ");
                // Entry doesn't exist. Remove it from the database.
                Uri deleteUri = TableContract.specialDishUri.buildUpon()
                        .appendPath((cursorId)).build();
                AppLog.log("listings: SyncAdapterScheduling delete: " + deleteUri);
                // Local rows whose id the server no longer sends are deleted.
                batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                syncResult.stats.numDeletes++;
            }
        }
        cursor.close();

        // Add new items
        for (SpecialDishDTO e : entryMap.values()) {
            AppLog.log("listings: SyncAdapterScheduling insert: special dishes entry_id=" + e.getId());
            batch.add(ContentProviderOperation.newInsert(TableContract.specialDishUri)
                    .withValue("_id", e.getId())
                    .withValue("business_id", e.getBusinessId())
                    .withValue("name", e.getName())
                    .withValue("description", e.getDescription())
                    .withValue("price", e.getPrice())
                    .withValue("created", e.getCreated())
                    .withValue("updated", e.getUpdated())
                    .withValue("isPublised", e.getPublished())
                    .withValue("image", e.getImagePath())
                    .build());
            syncResult.stats.numInserts++;
        }
        AppLog.log("listings: SyncAdapterMerge solution ready. Applying batch update SPECIAL DISHES");
        // All operations go in one applyBatch call. notifyChange runs only if that call returns
        // normally; its exceptions propagate to handleTaskResult.
        contentResolver.applyBatch("com.galveto.yellow", batch);
        contentResolver.notifyChange(
                TableContract.specialDishUri,
                null,
                false);
    }

    /**
     * Generic merge for tables backed by a BaseDatasource. The datasource supplies the local rows
     * and builds each operation, and checkEquals on the incoming DTO decides whether a matching
     * row needs an update. syncResult may be null, in which case no stats are counted.
     */
    public <T extends BaseDTO> void mergeEntries(InputStream inputStream, SyncResult syncResult, Uri uri, BaseDatasource datasource, Class<T[]> parseClass) throws OperationApplicationException, RemoteException {
        List<T> list = parseList(inputStream, parseClass);
        // A null list is counted as an I/O error and leaves the table untouched.
        if (list == null) {
            syncResult.stats.numIoExceptions++;
            return;
        } else {

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            HashMap<String, T> entryMap = new HashMap<String, T>();

            for (T e : list) {
                // Duplicate incoming ids collapse to the last one in the list.
                entryMap.put(e.getId().toString(), e);
                AppLog.log(e.getClass().getName() + "id is: " + e.getId().toString());
            }

            for (BaseDTO existing : (List<BaseDTO>) datasource.getAll()) {
                if (syncResult != null) {
                    syncResult.stats.numEntries++;
                }
                Long cursorId = existing.getId();

                AppLog.log("cursor counter:: " + cursorId);

                // Local ids are Long and the map keys are strings, so both sides go through
                // toString to match.
                T match = entryMap.get(cursorId.toString());
                if (match != null) {
                    // Entry exists. Remove from entry map to prevent insert later.
                    entryMap.remove(cursorId.toString());
                    // Check to see if the entry needs to be updated
                    Uri existingUri = uri.buildUpon()
                            .appendPath(cursorId.toString()).build();

                    if (!match.checkEquals(existing)) {
                        // Update existing record
                        AppLog.log("listings: SyncAdapter Scheduling update: " + existingUri);
                        batch.add(datasource.buildUpdate(existingUri, match));
                        AppLog.log("update batch size:: " + batch.size());
                        if (syncResult != null) {
                            syncResult.stats.numUpdates++;
                        }
                    } else {
                        AppLog.log("listings: SyncAdapterNo action: " + existingUri);
                    }
                } else {
                    // Entry doesn't exist. Remove it from the database.
                    Uri deleteUri = uri.buildUpon()
                            .appendPath(cursorId.toString()).build();
                    AppLog.log("listings: SyncAdapterScheduling delete: " + deleteUri);
                    batch.add(datasource.buildDelete(deleteUri));
                    if (syncResult != null) {
                        syncResult.stats.numDeletes++;
                    }
                }
            }

            // Add new items
            for (T e : entryMap.values()) {
                AppLog.log("listings: SyncAdapterScheduling insert: entry_id=" + e.getId());
                batch.add(datasource.buildInsert(uri, e));
                if (syncResult != null) {
                    syncResult.stats.numInserts++;
                }
            }
            AppLog.log("listings: SyncAdapterMerge solution ready. Applying batch update");
            // Observers of uri are notified only after the whole batch has been applied.
            contentResolver.applyBatch("com.galveto.yellow", batch);
            contentResolver.notifyChange(uri, null, false);
            AppLog.log(parseClass.getName() + " TABLE is Synced.");
        }
    }

    public void syncAmenities(InputStream inputStream, SyncResult syncResult, AmenitiesDatasource datasource) throws OperationApplicationException, RemoteException {

        // Handles task 502, merging into the table at businessAmenitiesUri.
        mergeEntries(inputStream, syncResult, TableContract.businessAmenitiesUri, datasource, BusinessAmenitiesDTO[].class);
    }

    public void syncCuisines(InputStream inputStream, SyncResult syncResult, CuisinesDatasource datasource) throws OperationApplicationException, RemoteException {
        // Handles task 505, merging into the table at businessCuisinesUri.
        mergeEntries(inputStream, syncResult, TableContract.businessCuisinesUri, datasource, BusinessCuisinesDTO[].class);
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     * Fetches the configuration, runs the download loop and reports the client state
     * back to the server.
     *
     * @param account    The account currently being synced.
     * @param extras     Parameters specified by the sync adapter caller.
     * @param authority  The content authority being synced.
     * @param provider   A ContentProviderClient that points to the ContentProvider for this authority.
     * @param syncResult Object to write stats to.
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {
        // Stored before the loop starts so that handleTaskResult updates this run's stats.
        this.syncResult = syncResult;

        final String customThing = extras.getString("CUSTOMTHING");
        if (customThing != null) {
            AppLog.log(customThing);
        }

        AppLog.log("listings: SyncAdapterBeginning network synchronization");

        try {
            // Blocks until the account manager returns a token; passing true makes it post a
            // notification when authentication fails.
            authToken = accountManager.blockingGetAuthToken(account, "Full access", true);
            AppLog.log("Just got authToken");
            this.account = account;
            fetchConfig();
            // Blocks until the loop is quit, so updateServerState runs only after the cuisines
            // result has been handled or the sync was cancelled.
            runSyncLoop();
            updateServerState(authToken);
        } catch (MalformedURLException e) {
            AppLog.logTagged("listings: SyncAdapter", "Feed URL is malformed");
            syncResult.stats.numParseExceptions++;
            return;
        } catch (IOException e) {
            AppLog.logTagged("listings: SyncAdapter", "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        }

        AppLog.log("listings: SyncAdapterNetwork synchronization complete");
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        super.onSyncCanceled(thread);
        // No handler yet means runSyncLoop has not started, so there is no loop to end.
        if (handler == null) {
            return;
        }
        // Quits the task thread and the looper on the looper thread, the same thread finishThread
        // uses, so runSyncLoop returns even with downloads outstanding.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (taskThread != null) {
                    taskThread.quit();
                }
                handler.getLooper().quit();
            }
        });
    }
}
