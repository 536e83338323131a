/*
 * Serves one connection on the local backup server. It reads a one-character command and a UTF
 * path, then does one of these: answers a size, existence or listing query; sends or receives a
 * backup file; deletes a file; or stops this server. It updates the sheet's progress and status on
 * the UI thread. Paths that are read or deleted must belong to the sheet's locally listed sources,
 * and names that are written or checked as plain files are resolved inside the target folder.
 * Transfers are marked in selectedItems under "ip_code", and the socket is closed at the end.
 */
package com.dralevan.griddlersplus;

import androidx.documentfile.provider.DocumentFile;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import com.dralevan.griddlersplus.BackupRestoreSheet.BackupSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

import unnamed.AppConstants;
import unnamed.FileSink;


public class RequestHandler extends Thread {
    public final Socket socket;
    public final ServerThread server;


    public RequestHandler(ServerThread server, final Socket socket) {
        this.socket = socket;
        this.server = server;
    }

    /**
     * A path is accepted only if it equals the absolute path of a File, or the URI string of a
     * DocumentFile, held by a source whose title is not an IP address. Sources titled by an IP
     * address are skipped.
     */
    private boolean isOfferedItem(String path) {
        for (BackupSource source : server.sheet.sourcesByTitle.values()) {
            if (Patterns.IP_ADDRESS.matcher(source.title).matches()) continue;
            for (Object item : source.items) {
                if (item instanceof File && ((File) item).getAbsolutePath().equals(path)) return true;
                if (item instanceof DocumentFile && ((DocumentFile) item).getUri().toString().equals(path)) return true;
            }
        }
        return false;
    }

    /**
     * Both paths are canonicalized, and the target must lie below the base. With base /data/db,
     * the name "x.db" passes, while "../x" resolves to /data/x and throws FileNotFoundException.
     * The separator is added so that a sibling such as /data/db2 does not match the /data/db
     * prefix.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) throw new FileNotFoundException(name);
        return target;
    }

    @Override
    public void run() {
        // This stays 0 until the command is read, so if reading fails, the finally block removes
        // the key "ip_0".
        char code = 0;
        final String ip = ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostName();

        try {
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
            code = inputStream.readChar();
            String path = inputStream.readUTF();

            // This is the '*' command that ServerThread sends when the port is already taken. It
            // turns off this sheet's server switch, and that server's accept loop then ends.
            if (code == 42) {
                server.sheet.activity.runOnUiThread(() -> server.sheet.wifiSwitch.setChecked(false));
                return;
            }

            // Replies only with the length of an offered file. The length comes from the document
            // provider for content: URIs and from the file system otherwise.
            if (code == 108) {
                if (!isOfferedItem(path)) throw new FileNotFoundException(path);
                long length;
                if (path.startsWith("content:/")) {
                    DocumentFile uriFile = DocumentFile.fromSingleUri(server.sheet.getContext().getApplicationContext(), Uri.parse(path));
                    length = uriFile.length();
                }
                else length = new File(path).length();
                outputStream.writeLong(length);
                outputStream.flush();
                return;
            }

            // Reports whether a file of this name exists in db_backups under the chosen backup
            // path, or in the app database directory when no path is set. In a document tree, a
            // missing db_backups folder is created even though this is only a check.
            if (code == 101) {
                boolean exists;
                if (server.sheet.backupPath != null) {
                    if (server.sheet.backupPath.startsWith("content:/")) {
                        DocumentFile docFileCheck = DocumentFile.fromTreeUri(server.sheet.getContext(), Uri.parse(server.sheet.backupPath))
                                .findFile("db_backups");
                        if (docFileCheck == null)
                            docFileCheck = DocumentFile.fromTreeUri(server.sheet.getContext(), Uri.parse(server.sheet.backupPath))
                                    .createDirectory("db_backups");
                        DocumentFile backupFile = docFileCheck.findFile(path);
                        exists = backupFile != null && backupFile.exists();
                    }
                    else exists = resolveInside(new File(server.sheet.backupPath, "db_backups"), path).exists();
                }
                else exists = resolveInside(new File(String.valueOf(AppConstants.dbDir)), path).exists();

                outputStream.writeBoolean(exists);
                return;
            }

            if (code == 102) {
                // Each client address is asked once. -1 marks a pending dialog, and 0 or 1 records
                // which button was pressed. Later requests from the same address reuse the stored
                // answer without asking again.
                if (!server.sheet.pendingItems.containsKey(ip)) {
                    server.sheet.pendingItems.put(ip, -1);
                    server.sheet.activity.runOnUiThread(() -> new BottomSheetBuilder(server.sheet.getContext())
                            .setTitle(server.sheet.getContext().getString(R.string.a9, ip))
                            .addButton(R.string.T, v -> server.sheet.pendingItems.put(ip, 0))
                            .addButton(R.string.p0, v -> server.sheet.pendingItems.put(ip, 1))
                            .setCanceledOnTouchOutside(false)
                            .show());

                    // The condition holds while the value is still -1, so this thread waits until
                    // a dialog button stores a choice.
                    GriddlerUtils.sleepForever(() -> server.sheet.pendingItems.get(ip) < 0);
                }
                int result = server.sheet.pendingItems.get(ip);

                if (result == 1) {
                    // The listing is every offered path followed by a comma, for example
                    // "/a/1.grp,/b/2.grp,". Any answer other than 1 sends an empty string.
                    StringBuilder builder = new StringBuilder();
                    for (BackupSource source : server.sheet.sourcesByTitle.values()) {
                        if (!Patterns.IP_ADDRESS.matcher(source.title).matches()) {
                            for (Object item : source.items) {
                                String name = null;
                                if (item instanceof File) name = ((File) item).getAbsolutePath();
                                else if (item instanceof DocumentFile) name = ((DocumentFile) item).getUri().toString();

                                if (name != null) {
                                    builder.append(name);
                                    builder.append(",");
                                }
                            }
                        }
                    }
                    outputStream.writeUTF(builder.toString());
                }
                else outputStream.writeUTF("");
                outputStream.flush();
                return;
            }

            // The query commands above have already returned. The transfer and delete commands
            // below, and any unknown code, disable the sheet's controls until the final status
            // update.
            server.sheet.activity.runOnUiThread(() -> {
                server.sheet.progressBar.setProgress(0);
                server.sheet.progressBar.setIndeterminate(true);
                server.sheet.setControlsEnabled(false);
                server.sheet.statusText.setText(R.string.Y8);
            });

            switch (code) {
                case 114:
                    if (!isOfferedItem(path)) throw new FileNotFoundException(path);
                    InputStream inputFile;
                    if (path.startsWith("content:/")) {
                        DocumentFile backupFile = DocumentFile.fromSingleUri(server.sheet.getContext().getApplicationContext(), Uri.parse(path));
                        inputFile = server.sheet.getContext().getApplicationContext().getContentResolver().openInputStream(backupFile.getUri());
                    }
                    else inputFile = new FileInputStream(path);
                    // The length sent ahead of the data is whatever available() reports for the
                    // stream just opened.
                    int available = inputFile.available();
                    outputStream.writeLong(available);
                    outputStream.flush();

                    server.sheet.selectedItems.add(ip + "_" + code);
                    // The progress thread gets the same streams and total, and it is started
                    // before the copy begins.
                    UploadProgressThread uploadProgress = new UploadProgressThread(this, ip, code, available, outputStream, inputFile);
                    uploadProgress.start();
                    GriddlerUtils.copyStream(inputFile, outputStream);
                    break;

                case 115:
                    FileSink outputFile;
                    if (server.sheet.backupPath != null) {
                        if (server.sheet.backupPath.startsWith("content:/")) {
                            DocumentFile backupDir = DocumentFile.fromTreeUri(server.sheet.getContext(), Uri.parse(server.sheet.backupPath))
                                    .findFile("db_backups");
                            if (backupDir == null)
                                backupDir = DocumentFile.fromTreeUri(server.sheet.getContext(), Uri.parse(server.sheet.backupPath))
                                        .createDirectory("db_backups");
                            DocumentFile backupFile = backupDir.createFile("application/octet-stream", path);
                            outputFile = new FileSink(server.sheet.getContext().getApplicationContext().getContentResolver().openOutputStream(backupFile.getUri()));
                        }
                        else {
                            File backupDir = new File(server.sheet.backupPath, "db_backups");
                            //noinspection ResultOfMethodCallIgnored
                            backupDir.mkdirs();
                            // The name is resolved inside the folder before the stream is opened,
                            // so a name that points outside fails before anything is written.
                            outputFile = new FileSink(new FileOutputStream(resolveInside(backupDir, path)));
                        }
                    }
                    else outputFile = new FileSink(new FileOutputStream(resolveInside(new File(String.valueOf(AppConstants.dbDir)), path)));

                    // The sender writes the byte count after the path. If the copy ends at a
                    // different count, the request fails with both numbers in the message.
                    final long length = inputStream.readLong();
                    server.sheet.selectedItems.add(ip + "_" + code);
                    DownloadProgressThread downloadProgress = new DownloadProgressThread(this, ip, code, length, outputFile, inputStream, outputStream);
                    downloadProgress.start();
                    long copied = GriddlerUtils.copyStream(inputStream, outputFile);

                    if (length != copied)
                        throw new Exception(String.format(Locale.getDefault(),
                                "File size is not correct: toBeCopied -> %d, copied -> %d", length, copied));
                    break;

                case 100:
                    if (!isOfferedItem(path)) throw new FileNotFoundException(path);
                    if (path.startsWith("content:/")) {
                        DocumentFile docFile = DocumentFile.fromSingleUri(server.sheet.getContext().getApplicationContext(), Uri.parse(path));
                        docFile.delete();
                    }
                    else {
                        File localFile = new File(path);
                        //noinspection ResultOfMethodCallIgnored
                        localFile.delete();
                    }
            }

            // After a transfer or delete, the sheet shows a finished status and reloads its
            // sources.
            server.sheet.activity.runOnUiThread(() -> {
                server.sheet.progressBar.setProgress(0);
                server.sheet.progressBar.setIndeterminate(false);
                server.sheet.setControlsEnabled(true);
                server.sheet.statusText.setText(R.string.L7);
                server.sheet.reloadSources(true);
            });
        }
        catch (SocketTimeoutException error) {
            // ignore
        }
        catch (final Exception error) {
            // Other failures, such as a path that is not offered or a size mismatch, are logged
            // and shown in the status text, and the controls are enabled again. A socket timeout
            // ends quietly, with no log or status change.
            Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);
            server.sheet.activity.runOnUiThread(() -> {
                server.sheet.progressBar.setProgress(0);
                server.sheet.progressBar.setIndeterminate(false);
                server.sheet.setControlsEnabled(true);
                server.sheet.statusText.setText(server.sheet.getContext().getString(R.string.M7, error.getLocalizedMessage()));
            });
        }
        finally {
            try {
                // The transfer marker is removed whether or not the request succeeded. For query
                // commands nothing was added, so removing it changes nothing.
                server.sheet.selectedItems.remove(ip + "_" + code);
                socket.close();
            }
            catch (Exception error) {
                Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);
            }
        }
    }
}
