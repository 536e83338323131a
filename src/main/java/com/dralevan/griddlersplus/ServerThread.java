package com.dralevan.griddlersplus;

import android.util.Log;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static com.dralevan.griddlersplus.BackupRestoreSheet.getWifiSwitch;
import static com.dralevan.griddlersplus.BackupRestoreSheet.logTag;
import static com.dralevan.griddlersplus.BackupRestoreSheet.requireActivity;

public class ServerThread extends Thread {

    public final BackupRestoreSheet sheet;


    public ServerThread(BackupRestoreSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void run() {
        requireActivity(sheet).runOnUiThread(() -> sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        try (ServerSocket ssocket = new ServerSocket(20000)) {
            ssocket.setSoTimeout(1000);

            while (sheet.isShowing() && getWifiSwitch(sheet).isChecked()) {
                try {
                    Socket socket = ssocket.accept();
                    socket.setSoTimeout(50 * 1000);
                    RequestHandler rh = new RequestHandler(this, socket);
                    rh.start();
                }
                catch (SocketTimeoutException error) {
                    // ignore
                }
                catch (Exception error) {
                    Log.e(logTag(), error.getLocalizedMessage(), error);
                }
            }
        }
        catch (BindException error) {
            requireActivity(sheet).runOnUiThread(() -> getWifiSwitch(sheet).setChecked(false));
            Log.e(logTag(), error.getLocalizedMessage(), error);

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
            Log.e(logTag(), error.getLocalizedMessage(), error);
        }

        requireActivity(sheet).runOnUiThread(() -> sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
