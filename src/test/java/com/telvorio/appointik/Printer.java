package com.telvorio.appointik;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Path;

/**
 * Test stand-in for the print service, which Robolectric lacks: keeps the last print job, whose
 * adapter printed() then runs into a PDF file.
 */
@Implements(PrintManager.class)
public class Printer {

    static String jobName;
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        return null;
    }

    /** Lays out and writes the last job on A6 paper, as the print service would; returns the PDF file. */
    static Path printed() throws Exception {
        PrintAttributes a6 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("test", "test", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(null, a6, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        File file = File.createTempFile("print", ".pdf");
        // Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
        ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        return file.toPath();
    }
}
