// Stand-in for the Firebase Storage SDK's StreamDownloadTask: this project's own small replacement, not the real library.
package com.google.firebase.storage;

import java.io.InputStream;
import java.util.concurrent.Callable;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    /** Holds the open stream of the object's data. */
    public static class TaskSnapshot {

        private final InputStream stream;

        TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
