package com.galveto.yellow.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galveto.yellow.activity.GettingStartedYellowActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AppUtility {

    /**
     * Method to round off float to one decimal place.
     * @param toBeFormatted
     * @return rounded off value of float type.
     */
    public static float roundToOneDecimal(float toBeFormatted) {
        // Returned if the formatted text fails to parse back.
        float roundedValue = 0;
        try {
            // "#.#" keeps at most one decimal and drops a trailing zero, e.g. 3.14f gives "3.1"
            // and 2.0f gives "2".
            DecimalFormat decimalFormatter = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
            String formattedValue = decimalFormatter.format(toBeFormatted);
            roundedValue = Float.valueOf(formattedValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return roundedValue;
    }

    /**
     * Method to check legacy Android OS.
     * @return if device OS is legacy (Android 3.0 or lower)
     */
    public static boolean isLegacyAndroid() {
        boolean isLegacyAndroid = false;
        // HONEYCOMB is API level 11, so 3.0 itself counts as legacy.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            isLegacyAndroid = true;
        }

        return isLegacyAndroid;
    }

    /**
     * Method to check wether app has data connection + internet access. Currently returns ALWAYS TRUE.
     * @param context
     * @return if connected.
     */
    public static boolean isConnected(Context context) {
        // The context is ignored, so callers never see a disconnected state.
        return true;
    }

    /**
     *
     * @param context
     * @return version code from AndroidManifest.xml
     */
    public static int getVersionCode(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as fatal here, whereas
            // AppUpdateHandler.getVersionCode passes on the checked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Method to create and start an instance of GettingStartedYellowActivity.
     * @param fromContext
     */
    public static void openGettingStarted(Context fromContext) {
        Intent intent = new Intent(fromContext, GettingStartedYellowActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. It makes this activity the only one
        // in the task. NEW_TASK also allows starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fromContext.startActivity(intent);
    }
}
