/*
 * Robolectric tests of the account handling of GrApplication. The first waits for start-up and
 * checks the anonymous sign-in and two config values. The second writes one puzzle document, then
 * checks that counter updates add up only for puzzles the store holds and never go below zero.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The account the app keeps through the Firebase replacements: sign-in, counters, config. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void signsInAnonymouslyAtStartAndReadsConfigDefaults() throws Exception {
        GrApplication app = (GrApplication) RuntimeEnvironment.getApplication();
        // The checks need start-up to have reached step 5.
        Screens.waitFor(() -> app.initStep >= 5);
        assertNotNull(app.getAuth().getCurrentUser());
        assertTrue(app.getAuth().getCurrentUser().isAnonymous());
        // Cloud backups need a user who is not anonymous.
        assertFalse(app.isUserSignedIn(true));
        // No fetched config exists here, so these are the values the app starts with.
        assertEquals(30, app.getLongConfig(R.string.Q4));
        assertEquals("gemini-3.1-flash-image", app.getStringConfig(R.string.A4));
    }

    @Test
    public void countsPlaysOfPuzzlesThatTheStoreKnows() throws Exception {
        // Set to a new temporary directory before the application or the store is used.
        System.setProperty("firebase.stub.dir", Files.createTempDirectory("firebase-stub").toString());
        GrApplication app = (GrApplication) RuntimeEnvironment.getApplication();
        Map<String, Object> puzzle = new HashMap<>();
        puzzle.put("id", 1L);
        FirebaseFirestore.getInstance().collection("puzzles").document("1").set(puzzle);

        app.updateCloudCounter(1, "current_play_count", 1);
        app.updateCloudCounter(1, "current_play_count", 1);
        app.updateCloudCounter(2, "current_play_count", 1);
        DocumentSnapshot counted = FirebaseFirestore.getInstance().collection("puzzles").document("1").get().getResult();
        // Two updates of +1 on puzzle 1 give 2.
        assertEquals(2L, (long) counted.getLong("current_play_count"));
        // Puzzle 2 was never written, so its update does not create the document.
        assertFalse(FirebaseFirestore.getInstance().collection("puzzles").document("2").get().getResult().exists());

        // A counter never goes below zero.
        app.updateCloudCounter(1, "current_play_count", -5);
        assertEquals(0L, (long) FirebaseFirestore.getInstance().collection("puzzles").document("1")
                .get().getResult().getLong("current_play_count"));
    }
}
