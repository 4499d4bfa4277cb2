/*
 * Starts the activity whose launcher entry ends in the requested screen name, renders its window
 * and saves the result as a PNG under target. The launcher entries of this application are
 * searched in the order the package manager returns them, and the first match is run through
 * Robolectric's full start-up before its decor view is drawn into a bitmap. The screen name comes
 * from the system property screen and defaults to Audio315414. If no entry matches, the test fails
 * with an IllegalArgumentException.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts one screen as the launcher does (its MAIN/LAUNCHER entry in the manifest) under Robolectric,
 * the host here, and writes a picture of it to target/&lt;screen&gt;.png:
 * mvn -B test -Dtest=StartScreen -Dscreen=Audio315596
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio315414");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The dot before the name makes this a whole class-name match: a screen named
            // Audio315414 matches com.x.Audio315414 but not com.x.MyAudio315414.
            if (info.activityInfo.name.endsWith("." + screen)) {
                // Copying the launcher intent keeps its action, category and package and then
                // names the exact component, so the activity receives what a launcher tap would
                // send.
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // asSubclass throws ClassCastException if the manifest entry names a class that is
                // not an Activity.
                Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // Runs before buildActivity, so the binding is done before the activity's
                // lifecycle starts.
                new Host().bindServices();
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Runs work posted during start-up, so layout has happened before the decor view's
                // size is read; with a zero width or height, createBitmap throws.
                ShadowLooper.idleMainLooper();
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The path is relative, so it resolves against the working directory, which is the
                // project root under Maven.
                try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
                    // PNG is lossless, so the quality value of 100 has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Started " + info.activityInfo.name + ", picture in target/" + screen + ".png");
                // Only the first matching entry is pictured.
                return;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }
}
