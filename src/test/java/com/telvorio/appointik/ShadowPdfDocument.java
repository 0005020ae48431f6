/*
 * Replaces PdfDocument under Robolectric with a raster version. startPage adds a white bitmap,
 * three pixels per point, to the pages list and returns a Page whose canvas draws in points.
 * finishPage and close do nothing, so every started page stays in the list. writeTo turns the list
 * into a PDF built in memory: a catalog, a page tree, three objects per page (the page, a
 * Flate-compressed RGB image and a content stream drawing that image full-page), an xref table of
 * byte offsets and a trailer. firstPage reads the first image back into a Bitmap, and inked counts
 * its non-white pixels for assertions.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the platform's PDF writer, which Robolectric lacks (on for all tests in
 * robolectric.properties): each page is drawn into a bitmap at 216 dpi, and writeTo writes a PDF
 * with one full-page image per page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** Dots per point of the page images (216 dpi). */
    private static final int DPP = 3;

    /**
     * Shared by startPage and writeTo, in start order; nothing removes entries, so each writeTo
     * writes every page started so far.
     */
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // For example, a 595 by 842 point page gives a 1785 by 2526 pixel bitmap.
        Bitmap page = Bitmap.createBitmap(info.getPageWidth() * DPP, info.getPageHeight() * DPP, Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent black, which writeTo would write as black and inked would
        // count; white keeps untouched areas blank.
        page.eraseColor(Color.WHITE);
        pages.add(page);
        // Like the platform's page canvas, it measures the page in points.
        Canvas canvas = new Canvas(page) {
            @Override
            public int getWidth() {
                return info.getPageWidth();
            }

            @Override
            public int getHeight() {
                return info.getPageHeight();
            }
        };
        // Drawing in points, the unit getWidth and getHeight report, then fills the whole bitmap
        // at three pixels per point.
        canvas.scale(DPP, DPP);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Object numbers are fixed ahead: 1 is the catalog, 2 the page tree, and page i uses
            // 3+3i, 4+3i and 5+3i, so page 1 is object 6 with image 7 and content 8.
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        text(pdf, "%PDF-1.4\n");
        // object numbers objects in call order, so these calls must follow that scheme.
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight();
            int[] pixels = new int[w * h];
            page.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                for (int p : pixels) {
                    // write(int) keeps only the low eight bits, so the three calls give red, green
                    // and blue and drop alpha: 0xFF336699 gives 0x33, 0x66, 0x99.
                    deflater.write(p >> 16);
                    deflater.write(p >> 8);
                    deflater.write(p);
                }
            }
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w / DPP + " " + h / DPP + "] /Resources << /XObject << /Im "
                    + (4 + 3 * i) + " 0 R >> >> /Contents " + (5 + 3 * i) + " 0 R >>", null);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
            // The cm matrix stretches the image's unit square to the page size in points.
            object(pdf, offsets, "<<", ("q " + w / DPP + " 0 0 " + h / DPP + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        int xref = pdf.size();
        text(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each xref entry must be exactly 20 bytes, which this format gives with its
            // two-character line end.
            text(pdf, String.format("%010d 00000 n \n", offset));
        }
        text(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** The first page's image of a PDF this stand-in wrote (fails unless it is one). */
    static Bitmap firstPage(byte[] pdf) throws IOException {
        // ISO-8859-1 maps each byte to one char, so match positions are byte offsets; the lazy .*?
        // stops at the image's own /Length, which object writes right after the dictionary.
        Matcher image = Pattern.compile("/Width (\\d+) /Height (\\d+) .*? /Length (\\d+) >>\nstream\n", Pattern.DOTALL)
                .matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        assertTrue("not a PDF", new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-") && image.find());
        int w = Integer.parseInt(image.group(1)), h = Integer.parseInt(image.group(2));
        // Reads exactly /Length bytes, starting just after the stream keyword and its newline.
        byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(pdf, image.end(), Integer.parseInt(image.group(3)))).readAllBytes();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xff undoes the sign extension of bytes; Color.rgb sets full alpha, so white
            // round-trips to Color.WHITE.
            pixels[i] = Color.rgb(rgb[3 * i] & 0xff, rgb[3 * i + 1] & 0xff, rgb[3 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** How many pixels of the page are not white (text, lines, pictures). */
    static int inked(Bitmap page) {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int inked = 0;
        for (int p : pixels) {
            if (p != Color.WHITE) {
                inked++;
            }
        }
        return inked;
    }

    /** Object number offsets.size() + 1; a stream's dictionary is given open and gets its /Length. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) {
        // The offset is taken before the obj line so the xref points at the object's start; the
        // object number is the list size after the add, 1 on the first call.
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + dictionary);
        if (stream != null) {
            text(pdf, " /Length " + stream.length + " >>\nstream\n");
            pdf.write(stream, 0, stream.length);
            text(pdf, "\nendstream");
        }
        text(pdf, "\nendobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
