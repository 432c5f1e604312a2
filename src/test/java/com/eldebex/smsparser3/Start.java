/*
 * Boots the app under Robolectric the way a launcher would and reports what its first screen
 * shows. The package manager's launch intent names the launcher activity. Its class is loaded by
 * name and built through setup(), and any runtime permission it requested is then granted. The
 * main looper is pumped so that loader results reach the views. Then the visible texts of the
 * decor view are printed depth-first, and the same view is drawn into an ARGB bitmap saved as a
 * PNG.
 */
package com.eldebex.smsparser3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: Robolectric creates the manifest's application (App.onCreate),
 * then the MAIN/LAUNCHER activity is started. Prints the texts its window shows and saves a
 * screenshot to target/screens/main.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + context.getClass().getName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher;
        try {
            // Loading the class by name keeps this test compiling while the launcher activity does
            // not; asSubclass rejects a class that is not an Activity.
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity does not compile yet: App alone was started.");
            return;
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.allowRequestedPermissions(activity);
        // Twenty rounds of idling with a 50 ms sleep give the background work about one second in
        // all.
        for (int i = 0; i < 20; i++) {
            // lets the loaders' background threads deliver to the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("Launcher activity: " + activity.getClass().getName());
        printTexts(window);
        // The bitmap takes the decor view's size after setup() laid it out, so the screenshot
        // covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children, so only
        // what the user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
