/*
 * Checks the download of new and updated puzzles from the home screen, with Firestore and Cloud
 * Storage data kept as files in a temporary folder. publish writes a puzzle's document with its id
 * and version and, unless told not to, the puzzle's serialized file in the folder for its block of
 * a thousand ids. A run is started by the download menu item, by the notification's broadcasts or
 * by enqueuing GrDownloadWorker directly. The tests then wait for the puzzle to reach the database
 * or for notification 2001. serveStorageOverTheWeb adds a local HTTP server that answers Storage's
 * list and download requests from the same files and turns on R.string.X3. stopServingStorage must
 * follow it in a finally block to undo both.
 */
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
        // The document holds only id and version. reportsNothingWhenThereIsNothingNew publishes
        // puzzle 1 at version 0 and expects nothing to be downloaded.
        Files.write(document.toPath(), ("{\"id\": " + id + ", \"version\": " + version + "}").getBytes());
        if (!withFile)
            return;
        // The file's content is a copy of local puzzle 1 with the new id, name and version, so
        // every published file is a complete puzzle.
        GrGriddlersTableData puzzle = database.getPuzzle(1);
        puzzle.setId(id);
        puzzle.setName("en:" + name);
        puzzle.setVersion(version);
        // Files go into folders of a thousand ids: ids 1 to 1000 go into folder 1, and id 1001
        // goes into folder 2, since (1001 - 1) / 1000 + 1 = 2.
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
        // Seven puzzles come with the app, so a count of eight means puzzle 8 was added. Version 2
        // means puzzle 3 was replaced rather than added.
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
        // Gives the worker time to go past puzzle 9 if it were going to, before the checks that
        // neither 9 nor 10 was saved.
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
        // The short sleep and the looper idle let any notification the run would post be posted
        // before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The other tests wait for notification 2001 after a download that found puzzles, so here
        // it must be absent.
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
        publish(8, 1, "Over the web", true);
        com.sun.net.httpserver.HttpServer server = serveStorageOverTheWeb();
        try {
            shadowOf(home).clickMenuItem(R.id.menu_download);
            Screens.waitFor(() -> database.getPuzzle(8) != null);
            assertEquals("en:Over the web", database.getPuzzle(8).getName());
        } finally {
            stopServingStorage(server);
        }
    }

    /** Storage's web interface on this machine, over the files that publish() stored, while Firebase is off. */
    private com.sun.net.httpserver.HttpServer serveStorageOverTheWeb() throws Exception {
        File puzzles = new File(store, "storage/storage-bucket.example/GriddlersPlus/Puzzles");
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v0/b/storage-bucket.example/o", exchange -> {
            // getQuery returns null when there is no query, and String.valueOf turns that into the
            // text "null", which leads to the file download branch.
            String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
            StringBuilder list = new StringBuilder();
            // A query with a delimiter lists the puzzle folders as prefixes, sorted through the
            // TreeSet. A query starting with prefix= lists the files of one folder.
            if (query.contains("delimiter"))
                for (String folder : new java.util.TreeSet<>(java.util.Arrays.asList(puzzles.list())))
                    list.append(list.length() == 0 ? "{\"prefixes\": [" : ", ").append("\"GriddlersPlus/Puzzles/").append(folder).append("/\"");
            else if (query.startsWith("prefix="))
                for (String file : new File(puzzles, query.replaceAll(".*/(\\d+)/$", "$1")).list())
                    list.append(list.length() == 0 ? "{\"items\": [" : ", ").append("{\"name\": \"").append(query.substring(7)).append(file).append("\"}");
            // Any other request downloads a file: the object path after "/o/" is read from the
            // bucket folder in the store.
            byte[] body = query.startsWith("prefix=") ? list.append("]}").toString().getBytes()
                    : Files.readAllBytes(new File(store, "storage/storage-bucket.example/" + path.substring(path.indexOf("/o/") + 3)).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("storage.rest.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // The setting stays on only while the server runs, and stopServingStorage turns it off
        // again.
        database.putSetting(R.string.X3, true);
        return server;
    }

    private void stopServingStorage(com.sun.net.httpserver.HttpServer server) {
        database.putSetting(R.string.X3, false);
        server.stop(0);
        System.clearProperty("storage.rest.url");
    }

    @Test
    public void theCheckForNewPuzzlesLooksInTheNewestFolder() throws Exception {
        // Puzzle 1 at version 0 sits in folder 1 and puzzle 1001 in folder 2, so only a look into
        // folder 2 finds something new.
        publish(1, 0, "Heart", true);
        publish(1001, 1, "In the second folder", true);
        com.sun.net.httpserver.HttpServer server = serveStorageOverTheWeb();
        try {
            // The worker is enqueued directly with the check action instead of through the menu.
            androidx.work.WorkManager.getInstance(home).enqueue(new androidx.work.OneTimeWorkRequest.Builder(GrDownloadWorker.class)
                    .setInputData(new androidx.work.Data.Builder().putString("action", "com.dralevan.griddlersplus.DOWNLOAD_CHECK_FOR_PUZZLES").build()).build());
            android.app.NotificationManager notifications = (android.app.NotificationManager)
                    home.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The test passes once notification 2001 is posted after the check.
            Screens.waitFor(() -> shadowOf(notifications).getNotification(2001) != null);
        } finally {
            stopServingStorage(server);
        }
    }

    /** The user's own puzzle 3, whose copy can't be saved, a published puzzle under its id and a new one. */
    private void publishOverAUsersPuzzleThatCantBeSaved() throws Exception {
        GrGriddlersTableData mine = database.getPuzzle(3);
        // Marking puzzle 3 as the user's own makes the published puzzle 3 clash with it.
        mine.setSource(Enums.SourceEnum.USER);
        database.savePuzzle(mine, Enums.ColumnSet.ALL_DATA);
        // A folder stands where the copy would be written.
        new File(unnamed.AppConstants.myPuzzlesDir, "3.grp").mkdirs();
        // With 3.grp taken by a directory, the user's copy can't be written, and the tests expect
        // puzzle 3 to stay the user's.
        publish(3, 2, "Not mine", true);
        publish(8, 1, "New", true);
    }

    private void downloadAndKeepTheUsersPuzzle() throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_download);
        Screens.waitFor(() -> {
            try {
                // Reads the first entry of the unique work. An empty list throws, and the catch
                // turns that into not yet finished.
                return androidx.work.WorkManager.getInstance(home).getWorkInfosForUniqueWork("Download Worker").get().get(0).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(Enums.SourceEnum.USER, database.getPuzzle(3).getSource());
    }

    @Test
    public void keepsAUsersPuzzleWhoseCopyCantBeSaved() throws Exception {
        publishOverAUsersPuzzleThatCantBeSaved();
        downloadAndKeepTheUsersPuzzle();
    }

    @Test
    public void keepsAUsersPuzzleWhoseCopyCantBeSavedInADownloadOverTheWeb() throws Exception {
        publishOverAUsersPuzzleThatCantBeSaved();
        com.sun.net.httpserver.HttpServer server = serveStorageOverTheWeb();
        try {
            downloadAndKeepTheUsersPuzzle();
        } finally {
            stopServingStorage(server);
        }
    }

    @Test
    public void downloadsEvenWhenTheServerCallForTheUserFails() throws Exception {
        // Sets a signed-in user for this test only, and the finally clears it so later tests run
        // without one.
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
        // Delivers the notification's start broadcast straight to the receiver.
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
        // The notification's content intent is a PendingIntent, and its saved Intent is used to
        // build a new home activity.
        android.content.Intent reopen = shadowOf(shadowOf(notifications).getNotification(2001).contentIntent).getSavedIntent();
        GrFiltersActivity reopened = Robolectric.buildActivity(GrFiltersActivity.class, reopen).setup().get();
        Screens.waitFor(() -> reopened.adapter != null);
        // The reopened home screen goes on to a list activity whose filter selects only the
        // downloaded puzzle 8.
        android.content.Intent list = shadowOf(reopened).getNextStartedActivity();
        assertEquals("id IN (8)", ((unnamed.SavedFilter) list.getSerializableExtra("filter")).getFilter());

        // The settings broadcast must start GrSettingsActivity through the application.
        new GrBroadcastReceiver().onReceive(home, new android.content.Intent("com.dralevan.griddlersplus.DOWNLOAD_SETTINGS"));
        assertEquals(GrSettingsActivity.class.getName(),
                shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
