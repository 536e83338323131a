// Part of the Cloud Storage stand-in (see FirebaseStorage): a file or folder of the store.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public String getName() {
        return file.getName();
    }

    /** The files directly in this folder. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file.listFiles(File::isFile);
        if (files != null)
            for (File child : files)
                items.add(new StorageReference(child));
        // Unlike Firebase, these tasks are already complete when returned, and folders are left
        // out rather than listed as prefixes.
        return Tasks.forResult(new ListResult(items));
    }

    public Task<StorageMetadata> getMetadata() {
        // A missing file fails with FileNotFoundException here, where Firebase fails with a
        // StorageException.
        return file.isFile() ? Tasks.forResult(new StorageMetadata(file.lastModified()))
                : Tasks.forException(new FileNotFoundException(file.getPath()));
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(file.lastModified())));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> getFile(File destination) {
        try {
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        return file.delete() ? Tasks.forResult(null) : Tasks.forException(new FileNotFoundException(file.getPath()));
    }
}
