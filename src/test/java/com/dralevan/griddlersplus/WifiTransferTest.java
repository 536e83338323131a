/*
 * Runs the backup sheet's Wi-Fi transfer end to end under Robolectric, with the test itself
 * playing the peer over loopback. Setup backs the home activity's database up to a new file in
 * AppConstants.dbDir, makes the active network look like Wi-Fi, opens the sheet from the menu and
 * turns its switch on. After that a peer announces itself with a UDP datagram to port 10000 and
 * makes each request on its own TCP connection to port 20000. Teardown turns the switch off again,
 * so every test gets its own server and its own backup file.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import unnamed.AppConstants;

/**
 * Two ends on this machine: the sheet with its Wi-Fi switch on, and a peer on loopback that
 * announces itself to the sheet's discovery and talks to its server.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * Set by switchWifiOn and used by every test: the activity, the sheet opened from its menu,
     * and the database copy that the sheet offers to peers.
     */
    private GrFiltersActivity home;
    private BackupRestoreSheet sheet;
    private File backup;

    /**
     * Writes a request in the form the server reads and returns the reply stream, leaving the
     * socket open for the caller to read and close. The request is a two-byte char code, then the
     * path as writeUTF, with its two-byte length first. For example, 'l' with "/a" sends 00 6C 00
     * 02 2F 61.
     */
    private static DataInputStream request(Socket socket, char code, String path) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeChar(code);
        out.writeUTF(path);
        out.flush();
        return new DataInputStream(socket.getInputStream());
    }

    @Before
    public void switchWifiOn() throws Exception {
        // Waits for the activity's adapter so that the activity has finished setting up before its
        // database is backed up.
        Screens.restartWorkManager();
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        Screens.waitFor(() -> home.adapter != null);
        // A database the sheet offers to its peers.
        AppConstants.dbDir.mkdirs();
        // The hex timestamp suffix gives each run a new file name. The peer's entry and the
        // server's requests are keyed by this absolute path.
        backup = new File(AppConstants.dbDir, "gridswan.db_" + Long.toHexString(System.currentTimeMillis()));
        home.getGrApplication().getDatabase(true).backupTo(backup);

        // Registers Wi-Fi transport for the active network in the shadow ConnectivityManager. This
        // happens before the sheet opens, so the sheet finds a Wi-Fi network when the switch goes
        // on.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        shadowOf(home).clickMenuItem(R.id.menu_local_backup);
        sheet = home.backupSheet;
        sheet.wifiSwitch.setChecked(true);
        // Gives what the switch starts a second to be listening on ports 10000 and 20000 before a
        // test sends to them.
        Thread.sleep(1000);
    }

    @After
    public void switchWifiOff() throws Exception {
        // Turns the switch off even if the '*' request already did, then waits so the next test's
        // setup starts against a stopped sheet.
        sheet.wifiSwitch.setChecked(false);
        sheet.dismiss();
        Thread.sleep(1500);
    }

    /** The peer announces itself, is let in, and the sheet lists its backup; gives that entry's key. */
    private String findThePeersBackup() throws Exception {
        // A one-byte "+" datagram to loopback port 10000 is the peer's announcement. Nothing is
        // read back, so the socket closes at once.
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket("+".getBytes(), 1, InetAddress.getLoopbackAddress(), 10000));
        }
        // The sheet asks before the peer may list its databases.
        Screens.waitFor(() -> sheet.pendingItems.containsValue(-1));
        Screens.clickInLatestDialog(home.getString(R.string.p0));
        String remote = "127.0.0.1/" + backup.getAbsolutePath();
        Screens.waitFor(() -> Screens.findEntry(sheet.sourceContainer, remote) != null);
        return remote;
    }

    @Test
    public void restoresADatabaseFromThePeerItFound() throws Exception {
        String remote = findThePeersBackup();

        // Puzzle 2 becomes a favourite only after the backup was taken. Reading 0 afterwards
        // therefore shows that the database was replaced by the backup.
        home.getGrApplication().getDatabase(true).setFavourite(2, 1);
        Screens.findEntry(sheet.sourceContainer, remote).setChecked(true);
        sheet.startRestore(true);
        // The restore runs in the background; status text containing R.string.z8 is the sign that
        // it has finished.
        Screens.waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.z8)));
        assertEquals(0, home.getGrApplication().getDatabase(true).getPuzzle(2).getFavourite());
    }

    @Test
    public void restoresNothingWhenThePeersFileCannotBeFetched() throws Exception {
        String remote = findThePeersBackup();

        // An earlier fetch's file is still in the cache, and the peer's file is gone.
        Files.copy(backup.toPath(), new File(home.getCacheDir(), "restore.db").toPath());
        assertTrue(backup.delete());
        home.getGrApplication().getDatabase(true).setFavourite(2, 1);
        Screens.findEntry(sheet.sourceContainer, remote).setChecked(true);
        sheet.startRestore(true);
        // The A8 message formatted with an empty argument is the failure status. Favourite 1
        // surviving shows that neither the deleted remote file nor the stale restore.db was
        // restored.
        Screens.waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.A8, "")));
        assertEquals(1, home.getGrApplication().getDatabase(true).getPuzzle(2).getFavourite());
    }

    @Test
    public void serverAnswersEachRequestOfAPeer() throws Exception {
        // Lists the sheet's sources, which puts the backup among the files the server serves.
        sheet.reloadSources(true);
        String path = backup.getAbsolutePath();
        // Each request gets its own connection; 'l' answers with the file's length as a long.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            assertEquals(backup.length(), request(socket, 'l', path).readLong());
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            // 'r' answers with a long length and then that many bytes, which must match the backup
            // exactly.
            DataInputStream in = request(socket, 'r', path);
            byte[] data = new byte[(int) in.readLong()];
            in.readFully(data);
            assertArrayEquals(Files.readAllBytes(backup.toPath()), data);
        }
        // A file that the sheet doesn't offer gets no answer.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            // The server closes without writing, so readLong hits end of stream and throws
            // EOFException; reaching fail() would mean it answered.
            request(socket, 'r', "/etc/hostname").readLong();
            fail();
        } catch (EOFException expected) {
        }
        // A peer stores a database, then asks whether it exists.
        byte[] sent = Files.readAllBytes(backup.toPath());
        // 's' sends a bare file name, a long length and the bytes. shutdownOutput marks the end of
        // the upload, and the single read blocks until the server replies or closes.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeChar('s');
            out.writeUTF("gridswan.db_1");
            out.writeLong(sent.length);
            out.write(sent);
            out.flush();
            socket.shutdownOutput();
            socket.getInputStream().read();
        }
        File received = new File(AppConstants.dbDir, "gridswan.db_1");
        // The upload is written in the background, so the test polls until the length matches.
        // Only then does it reload the sources to list the file.
        Screens.waitFor(() -> received.length() == sent.length);
        sheet.reloadSources(true);
        Screens.waitFor(() -> Screens.findEntry(sheet.sourceContainer, received.getAbsolutePath()) != null);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            // 'e' takes a name, not a path, and answers with a boolean.
            assertTrue(request(socket, 'e', "gridswan.db_1").readBoolean());
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            // 'd' with the backup's path deletes it; the read waits for the server to finish with
            // the connection.
            request(socket, 'd', path);
            socket.getInputStream().read();
        }
        Screens.waitFor(() -> !backup.exists());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 20000)) {
            // '*' with an empty path turns the sheet's switch off, which happens asynchronously
            // and so is polled for.
            request(socket, '*', "");
        }
        Screens.waitFor(() -> !sheet.wifiSwitch.isChecked());
        assertFalse(sheet.wifiSwitch.isChecked());
    }
}
