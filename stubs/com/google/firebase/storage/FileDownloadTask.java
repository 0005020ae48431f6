// Stand-in for the Firebase Storage SDK's FileDownloadTask: this project's own small replacement, not the real library.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    /** The app reads nothing from it. */
    public static class TaskSnapshot {
    }
}
