/*
 * Runs the whole app inside Robolectric as one test, with its settings read from system
 * properties. yellow.port sets the server's port and yellow.screenshot sets the picture's path.
 * The listings server's address is published as yellow.server before any screen is built. After
 * the last screen settles, its decor view is laid out at a fixed size, drawn into a bitmap and
 * written out as a PNG.
 */
package com.galveto.yellow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import listings.ListingsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): starts the listings server from stubs/, points the app at it, and lets
 * Robolectric, the host, launch the manifest's MAIN/LAUNCHER activity through the app's own
 * Application class, following the screens the app opens. Prints the screen it lands on and saves
 * a picture of it. Surefire leaves it out of the test run; the start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the yellow.port property and uses 0 when the property is unset
        // or not a number.
        ListingsServer server = ListingsServer.start(Integer.getInteger("yellow.port", 0));
        // Set before any screen is created, so anything that reads this property during startup
        // finds the server.
        System.setProperty("yellow.server", server.url());
        System.out.println("Listings server: " + server.url());

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The host starts each screen the app opens, as the phone would, until one stays: a screen
        // that finishes in onCreate is neither started nor resumed, and the screen started last is
        // the one on top (getNextStartedActivity hands back the most recent first).
        for (int screens = 0; intent != null && screens < 5; screens++) {
            // At most five screens are followed, so screens that keep starting one another still
            // end. The loop also stops as soon as a screen starts nothing and intent becomes null.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .create();
            activity = controller.get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            // Runs what the screen posted to the main thread, which may include the startActivity
            // call that the next line collects.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Clearing the list keeps starts already seen from being collected again on the next
            // pass.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }

        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The view is measured and laid out by hand at 480×800, so it matches the bitmap below
        // whatever size the host window has.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // By default beside the build's test classes, in the build folder.
        File file = new File(System.getProperty("yellow.screenshot", new File(
                AppStart.class.getResource("/robolectric.properties").toURI()).getParentFile().getParent() + "/screen.png"));
        // The path comes from yellow.screenshot when that is set. Otherwise it is screen.png in
        // the parent of the classpath folder that holds robolectric.properties.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with all its children, since they are hidden with
        // it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
