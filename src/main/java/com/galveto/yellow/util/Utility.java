package com.galveto.yellow.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All static utility functions.
 */
public class Utility {

    /**
     * Convenience method for executing an AsyncTask. This method takes into account some bugs in the Android platform.
     *
     * @param task   An AsyncTask instance.
     * @param params The parameters for the AsyncTask's doInBackground() method.
     * @param <D>    The type of the tasks parameters.
     * @param <T>    The type of the AsyncTask (inferred).
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("NewApi")
    public static <D, T extends AsyncTask<D, ?, ?>> void executeTask(T task, D... params) {
        // A task that is pending or finished passes this check, but a finished task cannot be
        // executed again and AsyncTask throws IllegalStateException for it.
        if (!isTaskRunning(task)) {
            // On API 11 to 19 the task runs on the shared thread pool so it can run alongside
            // other tasks; on other levels execute() uses the platform default executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }

    /**
     * Cancel an AsyncTask if it is running.
     *
     * @param task An AsyncTask instance.
     */
    public static void cancelTask(AsyncTask task) {
        if (isTaskRunning(task)) {
            // Passing true also interrupts the thread running doInBackground().
            task.cancel(true);
        }
    }

    /**
     * Whether the AsyncTask is running.
     *
     * @param task An AsyncTask instance.
     * @return True if task is running, otherwise false.
     */
    public static boolean isTaskRunning(AsyncTask task) {
        // A task that was cancelled but has not yet stopped counts as not running.
        return (task != null && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled());
    }

    /**
     * Gets the name of the app version.
     *
     * @param context The application context.
     * @return The app version.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Whether external storage device is mounted.
     *
     * @return True it is.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Calculates distance from the source point and sorts
     * the businesses on the basis of proximity to the
     * source point.
     *
     * @param businesses
     */
    public static void sortByDistance(List<BusinessDTO> businesses) {
        if (businesses != null && businesses.size() > 0) {

            //Default location, if current location can't be found.
            Double lat = SharedPreferencesHelper.getDouble("users_current_lat", Double.valueOf(27.700514));
            Double lon = SharedPreferencesHelper.getDouble("users_current_lon", Double.valueOf(85.31188));

            // Businesses with missing or empty coordinates keep whatever distance they already
            // had.
            for (BusinessDTO b : businesses) {
                String blat = b.getLat();
                String blon = b.getLon();
                if (blat != null && blon != null && !blat.equalsIgnoreCase("") && !blon.equalsIgnoreCase("")) {
                    float distance[] = new float[1];
                    // A coordinate that is not numeric throws NumberFormatException, which this
                    // method does not catch.
                    Double blatdbl = Double.valueOf(blat);
                    Double blondbl = Double.valueOf(blon);
                    // The result is in meters and is written to distance[0].
                    Location.distanceBetween(lat, lon, blatdbl, blondbl, distance);
                    b.setDistance(AppUtility.roundToOneDecimal(distance[0]));
                }
            }

            // The list is sorted in place by the natural ordering of BusinessDTO.
            Collections.sort(businesses);
        }
    }


    /**
     * Returns the current hour of the day.
     *
     * @return
     */
    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        // 24-hour clock in the device's default time zone, from 0 to 23.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour;
    }


    /**
     * Checks to see if there is a functional network connection available. This will detect both Wifi and mobile networks.
     *
     * @param context The application context.
     * @return True if network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info[];
        boolean wifi = false;
        boolean mobile = false;
        try {
            // Only connected WIFI and MOBILE networks count; any exception here leaves the flags
            // as they were.
            info = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        wifi = true;
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        mobile = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return mobile || wifi;
    }

    @SuppressWarnings("unchecked")
    public static <D, T extends AsyncTask<D, ?, ?>> void executeTaskWithoutArgs(T task) {
        // The null is passed as the varargs array itself, so doInBackground() receives a null
        // array rather than an empty one.
        executeTask(task, null);
    }


    /**
     * Download facebook avatar and save it as profile picture in external storage.
     *
     * @param facebookUid Facebook UID.
     */
    public static synchronized void downloadFacebookAvatar(String facebookUid) {

        if (facebookUid == null) {
            AppLog.log("Facebook ID is null, can't download avatar.");
            return;
        }

        // The old picture is removed first, so a failed download leaves no earlier picture behind.
        deleteProfilePicture();

        try {
            String avatarUrl = "https://graph.facebook.com/v2.3/" + facebookUid + "/picture?width=250&height=250";

            // This blocks until the image is loaded, so call it from a background thread. The
            // image is requested at 250x250 and decoded for a 100x100 target.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                    avatarUrl,
                    new ImageSize(100, 100));

            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

            File folder = new File(extStorageDirectory, ".Yellow");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(extStorageDirectory + "/.Yellow/profilePicture.jpeg");

            OutputStream outStream = null;
            try {
                // The file is created or truncated even when the bitmap is null, which leaves an
                // empty file.
                outStream = new FileOutputStream(file);
                if (bitmap != null) {
                    // JPEG quality 50, on a scale of 0 to 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                    AppLog.log("jpeg compressed!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Convenience method for an alertdialog.
     *
     * @param msg     Text to display.
     * @param context The application context.
     */
    public static void showAlertDialog(String msg, Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(msg);
        // Back and outside touches do not close it; only the OK button does.
        alert.setCancelable(false);
        alert.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.show();
    }


    /**
     * Use this method to delete profile picture.
     * Eg: When user logs out the Profile picture is deleted.
     */
    public static void deleteProfilePicture() {
        if (Utility.isExternalStorageMounted()) {
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File picfile = new File(extStorageDirectory + "/.Yellow/profilePicture.jpeg");
            File folder = new File(extStorageDirectory + "/.Yellow");
            if (picfile != null && picfile.exists())
                picfile.delete();
            // File.delete() removes a directory only when it is empty, so the folder stays if
            // anything else is in it.
            if (folder != null && folder.exists())
                folder.delete();
        }
    }


    public static String[] splitCommaList(String list) {
        // Whitespace around each comma is dropped, and String.split discards trailing empty
        // entries. For example, " a , b,," gives [" a", "b"].
        return list == null ? null : list.split("\\s*,\\s*");
    }

    /**
     * Returns the whole hours since Jan 1, 1970.
     *
     * @return long value for time.
     */
    public static long getHoursSinceEpoch() {
        long hoursSinceEpoch = ((new Date().getTime() / 1000) / 60 / 60);
        return hoursSinceEpoch;
    }

    /**
     * Returns the current date and time in the device's time zone, e.g. "2015-03-21T14:05:09".
     *
     * @return the current date as text.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}
