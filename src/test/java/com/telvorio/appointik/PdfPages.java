package com.telvorio.appointik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for PdfDocument, whose native part Robolectric lacks: each page is drawn on a
 * white bitmap of the page's size, and writeTo writes "%PDF-1.4" and a line break, then each page
 * as a PNG image.
 */
@Implements(PdfDocument.class)
public class PdfPages {

    private static final byte[] HEADER = "%PDF-1.4\n".getBytes();
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        pages.add(page);
        Constructor<PdfDocument.Page> constructor =
                PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new Canvas(page), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        out.write(HEADER);
        for (Bitmap page : pages) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Implementation
    protected void close() {
    }

    /** The first page of a file this stand-in wrote (fails unless it starts with the PDF header). */
    static Bitmap firstPage(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        if (!new String(bytes, 0, HEADER.length).equals(new String(HEADER))) {
            throw new AssertionError("not a PDF: " + file);
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes, HEADER.length, bytes.length - HEADER.length));
    }

    /** How many pixels of the page are not white (text, lines, pictures). */
    static int inked(Bitmap page) {
        int inked = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (page.getPixel(x, y) != Color.WHITE) {
                    inked++;
                }
            }
        }
        return inked;
    }
}
