/*
 * Resolves an activity's search configuration in tests the way a device does: it reads the
 * manifest meta-data through the package manager and hands the chosen activity to the framework's
 * own parser. An activity without its own searchable entry is redirected once through a
 * default-searchable name, the activity's own first and then the application's. The redirected
 * activity must carry the searchable entry itself, because no further hop is followed.
 */
package com.galveto.yellow;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part that Robolectric 4.18.1 leaves out: SearchManager.getSearchableInfo answers null
 * there. As the system's search service does, it reads the activity's "android.app.searchable"
 * meta-data, or follows its (or the application's) "android.app.default_searchable" to the
 * activity that has one, and parses that searchable xml. Registered in robolectric.properties.
 */
@Implements(SearchManager.class)
public class ShadowSearchableSearchManager extends ShadowSearchManager {

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        // Lookups go through the application's package manager, so only components declared in the
        // test manifest are found; an unknown component yields null rather than an exception.
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo activity = activityInfo(context, componentName);
        if (activity == null) {
            return null;
        }
        if (activity.metaData == null || !activity.metaData.containsKey("android.app.searchable")) {
            // The activity's own default_searchable wins. The application-wide value is used only
            // when the activity has none, and that value may be absent too.
            Bundle metaData = activity.metaData != null && activity.metaData.containsKey("android.app.default_searchable")
                    ? activity.metaData : activity.applicationInfo.metaData;
            String refer = metaData == null ? null : metaData.getString("android.app.default_searchable");
            if (refer == null) {
                return null;
            }
            // A name starting with a dot is relative to the package, so ".Results" in package p
            // becomes p.Results; any other name is used as a full class name.
            activity = activityInfo(context, new ComponentName(componentName.getPackageName(),
                    refer.startsWith(".") ? componentName.getPackageName() + refer : refer));
            if (activity == null || activity.metaData == null || !activity.metaData.containsKey("android.app.searchable")) {
                return null;
            }
        }
        // getActivityMetaData is not public API, so it is called by reflection; the trailing int
        // is passed as 0.
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context),
                ClassParameter.from(ActivityInfo.class, activity),
                ClassParameter.from(int.class, 0));
    }

    private static ActivityInfo activityInfo(Context context, ComponentName componentName) {
        try {
            // GET_META_DATA is required, because without it the returned ActivityInfo carries no
            // metaData bundle and every lookup above would see null.
            return context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
