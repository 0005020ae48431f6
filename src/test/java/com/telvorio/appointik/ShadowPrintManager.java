package com.telvorio.appointik;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the print service, which Robolectric lacks: print() keeps the job, and spool()
 * runs it as the print spooler would, laying the document out and writing it to a file.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    private static PrintDocumentAdapter adapter;
    private static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        adapter = documentAdapter;
        attributes = printAttributes;
        return null;
    }

    /** Prints the last job into the file; returns its page count, or -1 if the job failed. */
    static int spool(File file) throws IOException {
        int[] pages = {-1};
        boolean[] written = {false};
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                pages[0] = info.getPageCount();
            }
        }, null);
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] ranges) {
                            written[0] = true;
                        }
                    });
        }
        adapter.onFinish();
        adapter = null;
        return written[0] ? pages[0] : -1;
    }
}
