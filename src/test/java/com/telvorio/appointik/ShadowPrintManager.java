package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;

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
import java.nio.file.Files;

/**
 * Stand-in for the print service, which Robolectric lacks (on for all tests in
 * robolectric.properties): print() keeps the job, and printed() runs it as the print spooler would,
 * laying the document out and writing it to a file.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    static String jobName;
    static PrintDocumentAdapter adapter;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = name;
        adapter = documentAdapter;
        attributes = printAttributes;
        return null;
    }

    /**
     * Prints the last job (on A6 paper if the app chose none, as the print dialog would) into a
     * file; checks it laid out and wrote one page and returns the file's bytes.
     */
    static byte[] printed() throws IOException {
        int[] pages = {-1};
        boolean[] written = {false};
        PrintAttributes chosen = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("test", "test", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        File file = File.createTempFile("print", ".pdf");
        adapter.onStart();
        adapter.onLayout(null, chosen, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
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
        assertEquals(1, written[0] ? pages[0] : -1);
        return Files.readAllBytes(file.toPath());
    }
}
