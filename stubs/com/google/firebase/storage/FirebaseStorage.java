// Stand-in for the Firebase Storage SDK's FirebaseStorage: this project's own small replacement, not the real library.
package com.google.firebase.storage;

import java.io.File;

/**
 * Storage kept as files in a folder on this machine: the system property "appointik.storage.dir",
 * by default "appointik-storage" in the temporary folder. An object's path is its file's path there.
 */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** The storage folder, read from the setting on every use. */
    static File dir() {
        String dir = System.getProperty("appointik.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "appointik-storage");
    }
}
