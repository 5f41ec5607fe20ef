/*
 * Follows an ID photo from the home screen's standard photo button through the size list, the
 * photo sheet, the gallery pick and the crop editor to the print screen and a StandInPrinter, then
 * checks the printed page by colour. Test images are bands of red over blue, so near checks at
 * fixed fractions show where the photo ended up after cropping, rotating and tiling. runs counts
 * separate red or blue stretches along one line to count tiles. A second test drives the editor
 * directly through intent extras to check rotate, restore and an unreadable file. The third prints
 * with no printer listening and waits for the failure dialog.
 */
package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ID photo from the gallery: size, picker, crop, the tiled page, print. */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoPrintTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    /** Counts the runs of this colour along a line across the bitmap (fy = const or fx = const). */
    private static int runs(Bitmap bitmap, int colour, Double fx, Double fy) {
        // A null fx means a horizontal line at height fy walked across the width; otherwise a
        // vertical line at fx walked down the height, so exactly one of the two should be null.
        int n = fx == null ? bitmap.getWidth() : bitmap.getHeight();
        int runs = 0;
        boolean in = false;
        for (int i = 0; i < n; i++) {
            // Fractions go from 0 at the first pixel to 1 at the last, matching the fractions near
            // takes elsewhere.
            double f = i / (double) (n - 1);
            boolean hit = fx == null ? near(colour, bitmap, f, fy) : near(colour, bitmap, fx, f);
            // A run starts only where a hit follows a miss, so hits 0,1,1,0,1 count two runs.
            if (hit && !in) {
                runs++;
            }
            in = hit;
        }
        return runs;
    }

    @Test
    public void galleryPhotoIsCroppedToTheSizeAndTiledOnThePrintedPage() throws Exception {
        // A 600 x 400 landscape photo, so the 35:49 crop has to cut it down to a portrait shape.
        File photo = bandedImage(new File(tmp.newFolder("DCIM"), "me.png"), 600, 400, Color.RED, Color.BLUE);
        mediaStore(photo);
        File printerDir = tmp.newFolder("printer");
        printer = startPrinter("127.0.0.13", printerDir);
        // Granted beforehand so no permission request stops the flow between screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity home = launchHome();
        home.findViewById(R.id.standardPhotoButton).performClick();
        ActivityController<StandardSizeActivity> sizes = Robolectric.buildActivity(StandardSizeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView list = sizes.get().findViewById(R.id.listView);
        shadowOf(list).performItemClick(1); // 35*49mm
        // The size click must leave a showing dialog, found here as the latest one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.choosePhotoTextView).performClick();

        Intent edit = pick(shadowOf(sizes.get()).getNextStartedActivity(), 0);
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        Intent print = crop(edit);
        assertEquals(StandardPrintActivity.class.getName(), print.getComponent().getClassName());

        // the crop has the frame's shape, 35:49, and holds the photo's two halves
        Bitmap cropped = decode(new File(print.getStringExtra("standardPhotoPath")), 1);
        // 35/49 is about 0.714; the crop must be within 0.02 of it whatever the source's shape.
        assertEquals(35 / 49f, cropped.getWidth() / (float) cropped.getHeight(), 0.02);
        assertTrue(near(Color.RED, cropped, 0.5, 0.25));
        assertTrue(near(Color.BLUE, cropped, 0.5, 0.75));

        ActivityController<StandardPrintActivity> controller =
                Robolectric.buildActivity(StandardPrintActivity.class, print).setup();
        StandardPrintActivity screen = controller.get();
        assertEquals("1/1", pageCounter(screen));

        printAndWait(screen);

        // a 35*49mm photo fits 5 x 5 times on A4: five across through its red and blue halves,
        // five down
        List<File> pages = printedPages(new File(printerDir, "out"));
        assertEquals(1, pages.size());
        Bitmap page = decode(pages.get(0), 8);
        // At 10% of the height the line crosses the red halves of the top row of tiles and at 20%
        // their blue halves; five separate runs each mean five tiles across.
        assertEquals(5, runs(page, Color.RED, null, 0.1));
        assertEquals(5, runs(page, Color.BLUE, null, 0.2));
        // Down the middle column every tile's red half is a separate stretch, so five runs mean
        // five rows.
        assertEquals(5, runs(page, Color.RED, 0.5, null));
        // The top 2% of the page is white, above the first row of tiles.
        assertTrue(near(Color.WHITE, page, 0.5, 0.02));
        controller.pause().stop().destroy();
        sizes.pause().stop().destroy();
    }

    @Test
    public void rotateTurnsTheCropAndRestoreUndoesIt() throws Exception {
        File photo = bandedImage(tmp.newFile("me.png"), 600, 400, Color.RED, Color.BLUE);
        // Built by hand with the same 35:49 aspect, so rotation is checked without going through
        // the size list and picker.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class)
                .putExtra("image_path", photo.getAbsolutePath())
                .putExtra("clip_image_type", "二寸")
                .putExtra("clip_aspect_ratio", 35 / 49f)
                .putExtra("clip_module", "standard_print_module")
                .putExtra("clip_image_dir", tmp.newFolder("standard"));

        // a quarter turn clockwise: the red top goes to the right
        ImageEditActivity editor = editor(edit).get();
        editor.findViewById(R.id.rotateButton).performClick();
        shadowOf(editor).clickMenuItem(R.id.confirmItem);
        Bitmap turned = decode(new File(shadowOf(editor).getNextStartedActivity()
                .getStringExtra("standardPhotoPath")), 1);
        assertTrue(near(Color.BLUE, turned, 0.25, 0.5));
        assertTrue(near(Color.RED, turned, 0.75, 0.5));

        // A fresh editor from the same intent, so restore starts from the original photo plus one
        // rotation.
        editor = editor(edit).get();
        editor.findViewById(R.id.rotateButton).performClick();
        editor.findViewById(R.id.restoreButton).performClick();
        shadowOf(editor).clickMenuItem(R.id.confirmItem);
        Bitmap restored = decode(new File(shadowOf(editor).getNextStartedActivity()
                .getStringExtra("standardPhotoPath")), 1);
        assertTrue(near(Color.RED, restored, 0.5, 0.25));
        assertTrue(near(Color.BLUE, restored, 0.5, 0.75));

        // an image that cannot be read ends the editor with a message
        editor = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(edit).putExtra("image_path", tmp.newFile("broken.png").getAbsolutePath())).setup().get();
        // tmp.newFile makes an empty file, which cannot decode; the toast and finishing must
        // already have happened during setup.
        assertEquals(editor.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void printerDownShowsConnectFailed() throws Exception {
        // the test's printer address, 127.0.0.1, has no printer
        Intent print = new Intent(RuntimeEnvironment.getApplication(), StandardPrintActivity.class)
                .putExtra("standardSize", "一寸")
                .putExtra("standardPhotoPath", bandedImage(tmp.newFile("me.png"), 295, 413, Color.RED).getAbsolutePath());
        // No printer is started here, so stopPrinter finds null and does nothing.
        ActivityController<StandardPrintActivity> controller =
                Robolectric.buildActivity(StandardPrintActivity.class, print).setup();
        StandardPrintActivity screen = controller.get();
        screen.findViewById(R.id.printButton).performClick();
        String failed = screen.getString(R.string.printer_connect_failed);
        // Up to 30 s, since the connection must fail first; the match is on the dialog's standard
        // message view.
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && failed.equals(message.getText().toString());
        }, 30_000);
        controller.pause().stop().destroy();
    }
}
