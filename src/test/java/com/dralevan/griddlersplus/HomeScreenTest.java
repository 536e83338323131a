/*
 * Launches the app from the package's launcher intent and polls the main looper until the home
 * list's adapter has a progress entry for every item. It then checks the item count, the title in
 * the second row and the stored maximum for the "small" filter. Finally it lays the window out at
 * a fixed 480×800, renders it to target/home-screen.png, and writes an indented dump of the
 * visible view tree to target/home-screen.txt and standard output.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app from its launcher intent, as a user would, and waits for the home screen. It
 * leaves a picture of the screen and a dump of its visible views in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    @Test
    public void startsOnTheHomeScreenWithTheShippedFiltersAndTheirProgress() throws Exception {
        // The activity is chosen by the package manager's launch intent rather than by hand, so
        // the test starts from what the manifest marks for launching; buildActivity still creates
        // GrFiltersActivity with that intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<GrFiltersActivity> controller =
                Robolectric.buildActivity(GrFiltersActivity.class, launcher).setup().visible();
        GrFiltersActivity activity = controller.get();
        // Polls at most 600 times, sleeping 50 ms each time, which is about 30 s. Idling the
        // looper on every pass runs the posted work. The loop stops once the adapter exists and
        // progressMap has at least one entry per item; if the limit runs out, the assertions below
        // report the failure.
        for (int i = 0; i < 600 && (activity.adapter == null
                || activity.adapter.progressMap.size() < activity.adapter.getItemCount()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // An extra half second and one more idle let work that finishes late settle before
        // anything is asserted or drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.adapter);
        assertEquals(11, activity.adapter.getItemCount());
        assertEquals("Small", ((BackupViewHolder) activity.filterList.findViewHolderForAdapterPosition(1))
                .getTitle().getText().toString());
        // Each progressMap value is itself a map; the entry keyed "small" must hold 3 under "max".
        assertEquals(3, ((java.util.Map) activity.adapter.progressMap.get("small")).get("max"));

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly, so the picture always has the same
        // size whatever display the environment emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder dump = new StringBuilder();
        dumpViews(root, 0, dump);
        Files.write(new File("target/home-screen.txt").toPath(), dump.toString().getBytes("UTF-8"));
        System.out.println(dump);
    }

    /**
     * Writes one line per visible view, indented two spaces per depth, with a TextView's text in
     * quotes. A view that is not VISIBLE is skipped together with its whole subtree. For example,
     * a visible FrameLayout holding a TextView showing Small gives "FrameLayout" and then "
     * TextView \"Small\"".
     */
    private static void dumpViews(View view, int depth, StringBuilder dump) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        dump.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view instanceof TextView)
            dump.append(" \"").append(((TextView) view).getText()).append('"');
        dump.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dumpViews(((ViewGroup) view).getChildAt(i), depth + 1, dump);
    }
}
