package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import unnamed.PuzzleDatabase;

/**
 * Puzzle downloads from the home screen, out of puzzles that the test puts into the Firestore
 * and Cloud Storage replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private File store;
    private GrFiltersActivity home;
    private PuzzleDatabase database;

    /** A puzzle pack entry: its document, and its file unless the file is missing. */
    private void publish(long id, int version, String name, boolean withFile) throws Exception {
        File document = new File(store, "firestore/puzzles/" + id + ".json");
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), ("{\"id\": " + id + ", \"version\": " + version + "}").getBytes());
        if (!withFile)
            return;
        GrGriddlersTableData puzzle = database.getPuzzle(1);
        puzzle.setId(id);
        puzzle.setName("en:" + name);
        puzzle.setVersion(version);
        File file = new File(store, "storage/storage-bucket.example/GriddlersPlus/Puzzles/" + ((id - 1) / 1000 + 1) + "/" + id + ".grp");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GriddlerUtils.serializeObject(puzzle));
    }

    @Before
    public void openTheHomeScreen() throws Exception {
        Screens.restartWorkManager();
        store = Files.createTempDirectory("firebase-stub").toFile();
        System.setProperty("firebase.stub.dir", store.getPath());
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        Screens.waitFor(() -> home.adapter != null);
        database = home.getGrApplication().getDatabase(true);
    }

    @Test
    public void downloadsNewAndUpdatedPuzzles() throws Exception {
        publish(8, 1, "Downloaded", true);
        publish(3, 2, "House again", true);
        shadowOf(home).clickMenuItem(R.id.menu_download);
        Screens.waitFor(() -> database.countAllPuzzles() == 8 && database.getPuzzle(3).getVersion() == 2);
        assertEquals("en:Downloaded", database.getPuzzle(8).getName());
        assertEquals(Enums.SourceEnum.APPLICATION, database.getPuzzle(8).getSource());
        // The new puzzle is a small one: the home screen counts it once the download ends.
        Screens.waitFor(() -> "4".equals(((BackupViewHolder) home.filterList.findViewHolderForAdapterPosition(1)).maxText.getText().toString()));
    }

    @Test
    public void stopsAtAPuzzleWhoseFileIsMissing() throws Exception {
        publish(8, 1, "Present", true);
        publish(9, 1, "Missing", false);
        publish(10, 1, "After", true);
        shadowOf(home).clickMenuItem(R.id.menu_download);
        Screens.waitFor(() -> database.getPuzzle(8) != null);
        Thread.sleep(1000);
        assertEquals(null, database.getPuzzle(9));
        assertEquals(null, database.getPuzzle(10));
    }

    @Test
    public void reportsNothingWhenThereIsNothingNew() throws Exception {
        publish(1, 0, "Heart", true);
        shadowOf(home).clickMenuItem(R.id.menu_download);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                home.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The run ends by storing the time of its check.
        Screens.waitFor(() -> database.getLong(R.string.F4) > 0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(notifications).getNotification(2001));
        assertEquals(7, database.countAllPuzzles());
    }

    @Test
    public void theHomeScreenSchedulesTheCheckForNewPuzzles() throws Exception {
        Screens.waitFor(() -> {
            try {
                return androidx.work.WorkManager.getInstance(home)
                        .getWorkInfosForUniqueWork("Periodic Download Worker").get().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void downloadsOverStoragesWebInterfaceWhenFirebaseIsOff() throws Exception {
        GrGriddlersTableData puzzle = database.getPuzzle(2);
        puzzle.setName("en:Over the web");
        byte[] file = GriddlerUtils.serializeObject(puzzle);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v0/b/storage-bucket.example/o", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = exchange.getRequestURI().getRawPath().endsWith("%2F8.grp") ? file
                    : query.contains("delimiter") ? "{\"prefixes\": [\"GriddlersPlus/Puzzles/1/\"]}".getBytes()
                    : "{\"items\": [{\"name\": \"GriddlersPlus/Puzzles/1/8.grp\"}]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("storage.rest.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            database.putSetting(R.string.X3, true);
            shadowOf(home).clickMenuItem(R.id.menu_download);
            Screens.waitFor(() -> database.getPuzzle(8) != null);
            assertEquals("en:Over the web", database.getPuzzle(8).getName());
        } finally {
            database.putSetting(R.string.X3, false);
            server.stop(0);
            System.clearProperty("storage.rest.url");
        }
    }

    @Test
    public void downloadsEvenWhenTheServerCallForTheUserFails() throws Exception {
        System.setProperty("firebase.stub.user", "player");
        try {
            publish(8, 1, "For a user", true);
            shadowOf(home).clickMenuItem(R.id.menu_download);
            Screens.waitFor(() -> database.getPuzzle(8) != null);
        } finally {
            System.clearProperty("firebase.stub.user");
        }
    }

    @Test
    public void theNotificationsStartButtonStartsTheDownload() throws Exception {
        publish(8, 1, "From the notification", true);
        new GrBroadcastReceiver().onReceive(home, new android.content.Intent("com.dralevan.griddlersplus.DOWNLOAD_START"));
        Screens.waitFor(() -> database.getPuzzle(8) != null);
    }

    @Test
    public void theNotificationOpensTheDownloadedPuzzlesAndItsSettingsButtonTheSettings() throws Exception {
        publish(8, 1, "Downloaded", true);
        shadowOf(home).clickMenuItem(R.id.menu_download);
        Screens.waitFor(() -> database.getPuzzle(8) != null);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                home.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Screens.waitFor(() -> shadowOf(notifications).getNotification(2001) != null);
        android.content.Intent reopen = shadowOf(shadowOf(notifications).getNotification(2001).contentIntent).getSavedIntent();
        GrFiltersActivity reopened = Robolectric.buildActivity(GrFiltersActivity.class, reopen).setup().get();
        Screens.waitFor(() -> reopened.adapter != null);
        android.content.Intent list = shadowOf(reopened).getNextStartedActivity();
        assertEquals("id IN (8)", ((unnamed.SavedFilter) list.getSerializableExtra("filter")).getFilter());

        new GrBroadcastReceiver().onReceive(home, new android.content.Intent("com.dralevan.griddlersplus.DOWNLOAD_SETTINGS"));
        assertEquals(GrSettingsActivity.class.getName(),
                shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
