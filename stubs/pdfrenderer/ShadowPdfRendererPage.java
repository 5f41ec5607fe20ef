/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer.Page, which Robolectric lacks: a
 * Robolectric shadow that renders the page with Apache PDFBox (see ShadowPdfRenderer).
 */
package standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    /** Page width in points (1/72 inch), as the platform gives it; a rotated page swaps width and height. */
    @Implementation
    protected int getWidth() {
        PDPage page = owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return (int) (page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getHeight() {
        PDPage page = owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return (int) (page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth());
    }

    /**
     * Draws the page over the bitmap's content. Without a transform the page is scaled to fill the
     * clip, or the whole bitmap without a clip; a transform maps points to bitmap pixels.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // Android throws IllegalArgumentException for a bitmap that is not ARGB_8888 or for an
        // unsupported render mode; this stub checks neither.
        int w = destination.getWidth();
        int h = destination.getHeight();
        // PDFBox clears the page area before drawing: draw on a transparent layer, then over the bitmap
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
        g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        } else {
            g.translate(clip.left, clip.top);
            g.scale(clip.width() / (double) getWidth(), clip.height() / (double) getHeight());
        }
        RenderDestination target = renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                ? RenderDestination.PRINT : RenderDestination.VIEW;
        try {
            synchronized (owner) { // PDFBox documents are not thread-safe
                owner.renderer.renderPageToGraphics(index, g, 1f, 1f, target);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot render page " + index, e);
        } finally {
            g.dispose();
        }

        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Nothing to release: the document belongs to the renderer. */
    @Implementation
    protected void close() {
    }
}
