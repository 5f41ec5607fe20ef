/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer, which Robolectric lacks (its
 * constructor fails under Robolectric). This Robolectric shadow reads the document with Apache
 * PDFBox instead of the platform's PDFium; ShadowPdfRendererPage stands in for PdfRenderer.Page.
 * Register both in robolectric.properties:
 *   shadows=standin.pdf.ShadowPdfRenderer,standin.pdf.ShadowPdfRendererPage
 */
package standin.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read the whole file from its start; the stream is left open, the descriptor stays the caller's until close()
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        this.input = input;
        document = PDDocument.load(in.readAllBytes());
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Android throws IllegalStateException while another page is still open; this stub lets
     * several pages be open at once.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /** Like Android's, closing the renderer closes the document and the descriptor it was given. */
    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
