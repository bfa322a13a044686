/*
 * Boots one activity under Robolectric with native graphics on a 411x731 dp xhdpi screen, prints
 * every visible non-empty text and saves a PNG of the window. The activity class comes from the
 * start.activity property and the extras from start.extras as comma-separated name=value pairs.
 * The steps run in order: build the intent, set up the activity, idle the looper, walk the views,
 * then draw and write the picture.
 */
package com.alsarix.MediaBrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The host of the README's start command: boots an activity (the launcher unless
 * -Dstart.activity names another) with the app's Application class inside Robolectric,
 * prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Class.forName throws for a name that is not on the classpath, which fails the run.
        String name = System.getProperty("start.activity", "com.alsarix.MediaBrowser.ThumbnailViewerActivityWithCoachMarkDlg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        intent.setAction(Intent.ACTION_MAIN);
        // An empty property splits into one empty string, which has no '=' and is skipped. For
        // example, "page=3,mode=grid" gives the int 3 and the string "grid".
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            // The limit of 2 keeps any further '=' as part of the value.
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            // Only optionally signed digit strings become int extras, and parseInt throws for one
            // outside the int range, such as 99999999999.
            if (pair[1].matches("-?\\d+")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        // Runs the work the activity posted during setup, so the printed texts and the picture
        // show the state after it.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // An activity that called finish during start is flagged, but its texts and screen are
        // still written.
        System.out.println("Started " + name + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(root);

        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so target must exist under the working directory.
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Depth-first walk in which a view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
