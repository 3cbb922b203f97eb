/*
 * Detects an app upgrade by comparing the version code stored in shared preferences under
 * RECENT_VERSION with the installed package's version code. Callers register OnAppUpdateListener
 * objects on the singleton, then call handleVersionUpdate, which records the newer version and
 * notifies them. The listener list is static, so every instance and every caller shares it.
 */
package com.galveto.yellow.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galveto.yellow.helperclasses.SharedPreferencesHelper;

import java.util.ArrayList;

public class AppUpdateHandler {

    public interface OnAppUpdateListener{
        boolean onAppUpdate();
    }

    /**
     * @param context
     * @return version code from AndroidManifest.xml
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    /**
     * Listeners are appended without a duplicate check, so adding one twice makes it run twice per
     * upgrade.
     */
    private static ArrayList<OnAppUpdateListener> listeners = new ArrayList<>();
    private static AppUpdateHandler instance;

    public static AppUpdateHandler getInstance() {
        if (instance == null) {
            instance = new AppUpdateHandler();
        }
        return instance;
    }

    private int getStoredVersion(Application context){
        // 0 means no version has been stored yet.
        int versionCode = SharedPreferencesHelper.getInt("RECENT_VERSION", 0);
        return versionCode;
    }

    public void addListener(OnAppUpdateListener listener){
        listeners.add(listener);
    }

    private void notifyListeners(){
        for(OnAppUpdateListener listener: listeners){
            listener.onAppUpdate();
        }
    }

    public boolean handleVersionUpdate(Application context){
        boolean handled = false;
        int storedVersion = getStoredVersion(context);
        // If the package lookup fails, currentVersion stays 0, so the upgrade branch cannot run.
        int currentVersion = 0;
        try {
            currentVersion = getVersionCode(context.getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A first run only records the version and notifies nobody. E.g. stored 12 and installed
        // 13 writes 13, notifies and returns true; on the next launch both are 13 and it returns
        // false.
        if(storedVersion == 0){
            AppLog.log("Version code not found, setting version to SharedPreference.");
            SharedPreferencesHelper.putInt("RECENT_VERSION", currentVersion);
            handled = true;
        }else if(storedVersion < currentVersion){
            AppLog.log("Version code is less, invoking listeners.");
            SharedPreferencesHelper.putInt("RECENT_VERSION", currentVersion);
            notifyListeners();
            handled = true;
        }else{
            AppLog.log("Handling version not required.");
        }
        return handled;
    }
}
