// Stand-in for the Firebase Storage SDK's StorageReference: this project's own small replacement, not the real library.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A path to an object in {@link FirebaseStorage}'s folder, such as "/a/b.jpg"; the root's path is
 * "/". Every task does its work at once when it is made and fails when the object is missing.
 */
public class StorageReference {

    /** Path below the root without a leading "/", "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Stores a copy of the content: or file: Uri's data. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(() -> {
            try (InputStream in = open(uri)) {
                File file = file();
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    /** Copies the object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(() -> {
            Files.copy(file().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    /** Opens the object for reading; the reader closes the stream. */
    public StreamDownloadTask getStream() {
        return new StreamDownloadTask(() -> new StreamDownloadTask.TaskSnapshot(new FileInputStream(file())));
    }

    /** A file: Uri of the stored file; its last path segment is the stored file's name. */
    public Task<Uri> getDownloadUrl() {
        return new StorageTask<Uri>(() -> {
            if (!file().exists()) throw new FileNotFoundException(getPath());
            return Uri.fromFile(file());
        }) { };
    }

    public Task<Void> delete() {
        return new StorageTask<Void>(() -> {
            if (!file().delete()) throw new FileNotFoundException(getPath());
            return null;
        }) { };
    }

    private File file() {
        return new File(FirebaseStorage.dir(), path);
    }

    private static InputStream open(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        // Main code has no test context to take the resolver from, so take the running application.
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        return app.getContentResolver().openInputStream(uri);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && path.equals(((StorageReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
