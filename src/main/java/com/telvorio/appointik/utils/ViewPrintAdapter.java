/*
 * Implements the print framework's two steps for a single view. onLayout makes a new PDF document
 * for the chosen print attributes and reports one page; onWrite then draws the view into that page
 * and streams the PDF to the printer's file. mDocument is shared between the two, so every onWrite
 * needs an onLayout before it.
 */
package com.telvorio.appointik.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one view as a single page, scaled to fit the page's printable area with its aspect ratio
 * kept. The view is drawn as it is on screen when the print is written.
 */
public class ViewPrintAdapter extends PrintDocumentAdapter {

    private final Context mContext;
    private final View mView;
    private PrintedPdfDocument mDocument;

    public ViewPrintAdapter(Context context, View view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // The document is rebuilt on every layout, so a change of paper size or margins takes
        // effect on the next write.
        mDocument = new PrintedPdfDocument(mContext, newAttributes);
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // true tells the framework the content changed, so it asks for a fresh write after each
        // layout.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PdfDocument.Page page = mDocument.startPage(0);
        // The page canvas starts at the top-left of the content area.
        Rect content = page.getInfo().getContentRect();
        // The smaller ratio wins so both sides fit: a 540x720 content area and a 1080x1920 view
        // give min(0.5, 0.375) = 0.375, drawing the view at 405x720.
        float scale = Math.min((float) content.width() / mView.getWidth(),
                (float) content.height() / mView.getHeight());
        Canvas canvas = page.getCanvas();
        canvas.scale(scale, scale);
        mView.draw(canvas);
        mDocument.finishPage(page);
        try {
            mDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
        } finally {
            // Closing and clearing the document in finally means each write uses up the layout's
            // document, whether it succeeded or failed.
            mDocument.close();
            mDocument = null;
        }
    }
}
