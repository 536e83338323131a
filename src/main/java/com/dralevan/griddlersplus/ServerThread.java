/*
 * Runs the sheet's local network server on port 20000 while the sheet is showing and its switch is
 * on. Each accepted connection goes to its own RequestHandler thread, and the screen is kept on
 * for as long as the server runs.
 */
package com.dralevan.griddlersplus;

import android.util.Log;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;


public class ServerThread extends Thread {

    public final BackupRestoreSheet sheet;


    public ServerThread(BackupRestoreSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void run() {
        sheet.activity.runOnUiThread(() -> sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        try (ServerSocket serverSocket = new ServerSocket(20000)) {
            // accept() gives up after one second, so the loop re-checks the sheet and the switch
            // about once a second.
            serverSocket.setSoTimeout(1000);

            while (sheet.isShowing() && sheet.wifiSwitch.isChecked()) {
                try {
                    Socket socket = serverSocket.accept();
                    // A read on an accepted socket times out after 50 seconds.
                    socket.setSoTimeout(50 * 1000);
                    RequestHandler handler = new RequestHandler(this, socket);
                    handler.start();
                }
                catch (SocketTimeoutException error) {
                    // ignore
                }
                catch (Exception error) {
                    Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);
                }
            }
        }
        catch (BindException error) {
            // If the port is taken, this switch is turned off and a '*' command is sent to the
            // listener already on the port, so that server turns itself off too.
            sheet.activity.runOnUiThread(() -> sheet.wifiSwitch.setChecked(false));
            Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);

            try (Socket socket = new Socket("localhost", 20000)) {
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                output.writeChar('*');
                output.writeUTF("");
                output.flush();

                GriddlerUtils.sleepMillis(100L);
            }
            catch (Exception ignore) {}
        }
        catch (Exception error) {
            Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);
        }

        sheet.activity.runOnUiThread(() -> sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
