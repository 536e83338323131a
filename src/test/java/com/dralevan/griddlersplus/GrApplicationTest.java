/*
 * Checks what the application sets up at start in its background steps: it imports a leftover
 * puzzle file, creates notification channels, picks the theme and progress animation, and sets up
 * ads and billing. The test drops a puzzle file into the user's folder and polls app.initStep, and
 * later the billing provider, until the steps it checks have run.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import unnamed.PuzzleDatabase;

/** What the application prepares at start, in its background steps. */
@RunWith(RobolectricTestRunner.class)
public class GrApplicationTest {
    @Test
    public void startPreparesChannelsThemeAndImportsLeftoverPuzzleFiles() throws Exception {
        GrApplication app = (GrApplication) RuntimeEnvironment.getApplication();
        // A puzzle file of an older version, waiting in the user's puzzle folder. The start
        // reaches the folder only after its Firebase step has waited for an app instance.
        File folder = new File(app.getExternalFilesDir("working_dir"), "my_puzzles");
        folder.mkdirs();
        // The leftover is a copy of shipped puzzle 2 under a new name, serialized as a puzzle
        // file.
        GrGriddlersTableData leftover = new PuzzleDatabase(app).getPuzzle(2);
        leftover.setName("en:Leftover");
        File file = new File(folder, "old.grp");
        Files.write(file.toPath(), GriddlerUtils.serializeObject(leftover));

        // The database step is the fifth; the ads come after it.
        for (int i = 0; i < 300 && app.initStep < 5; i++)
            Thread.sleep(50);
        // The wait above polls every 50 ms for at most 300 rounds, about 15 seconds, before the
        // database is read.
        PuzzleDatabase database = app.getDatabase(true);
        // Seven shipped puzzles plus the imported one make eight, and the imported file must be
        // gone.
        assertEquals(8, database.countAllPuzzles());
        assertEquals(1, database.countPuzzles("name = 'en:Leftover'"));
        assertFalse(file.exists());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, notifications.getNotificationChannels().size());
        assertEquals(R.style.GridSwanTheme_Blue, app.getThemeResId());
        assertNotNull(app.getProgressAnimation());
        assertEquals(2, app.getProgressAnimation().getNumberOfFrames());
        // The ads come last, over the stand-in SDK and the billing library.
        for (int i = 0; i < 100 && app.getBilling() == unnamed.BillingProvider.NONE; i++)
            Thread.sleep(50);
        // Billing is polled for at most 100 rounds of 50 ms. By then the ad controller must be an
        // AdManager, and billing a BillingController without premium.
        assertTrue(app.getAdController() instanceof unnamed.AdManager);
        assertTrue(app.getBilling() instanceof unnamed.BillingController);
        assertFalse(app.getBilling().isPremiumActive());
    }
}
