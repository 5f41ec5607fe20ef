/*
 * Drives the album flow end to end under Robolectric: mediaStore fills a media store with
 * generated images, openPicker taps the home screen's album button, and the intent the picker
 * starts is fed to the album print screen. The first test prints three one-colour images to a
 * printer on a loopback address, then checks the page files it wrote and its printed-pages
 * counter. The second test checks the picker's nine-image limit, its refusal of an empty choice
 * and its folder list. A printer started in a test is stopped after it, and TestSupport destroys
 * the home screens.
 */
package com.zalrobex.cattleprinter.multi_image_selector;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.AlbumPrintActivity;
import com.zalrobex.cattleprinter.ui.MainActivity;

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
import java.util.ArrayList;
import java.util.List;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's album button, the image picker, the album print screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickerPrintTest extends TestSupport {

    /**
     * A fresh folder for each test holds the generated images and the printer's copied state file
     * and page output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that start no printer, and stopPrinter then skips it.
     */
    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    /** The album button as a user with the storage permission taps it: the picker it starts. */
    private Intent openPicker() {
        // The grant comes before the home screen is launched, as for a user who allowed storage
        // earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = launchHome();
        home.findViewById(R.id.albumButton).performClick();
        // getNextStartedActivity only returns the recorded intent and starts nothing, so callers
        // build the picker from it themselves.
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    @Test
    public void threePickedImagesPrintAsThreePages() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        // Each image has a single band, so the whole image is one colour; the sizes mix landscape
        // and portrait. The test expects grid positions 0, 1 and 2 to be a, b and c, so page i
        // should be colours[i].
        mediaStore(bandedImage(new File(dcim, "a.png"), 300, 200, colours[0]),
                bandedImage(new File(dcim, "b.png"), 200, 300, colours[1]),
                bandedImage(new File(dcim, "c.png"), 300, 200, colours[2]));
        File printerDir = tmp.newFolder("printer");
        // Its own loopback address keeps this printer apart from LOOPBACK, where nothing listens.
        printer = startPrinter("127.0.0.13", printerDir);
        // Read before printing, so the final check is a difference of 3 and does not depend on the
        // count in the copied state file.
        int printedBefore = Integer.parseInt(printer.get("printed.pages"));

        Intent album = pick(openPicker(), 0, 1, 2);
        assertEquals(AlbumPrintActivity.class.getName(), album.getComponent().getClassName());
        ActivityController<AlbumPrintActivity> controller =
                Robolectric.buildActivity(AlbumPrintActivity.class, album).setup();
        AlbumPrintActivity screen = controller.get();
        // The preview opens on the first of three pages, one for each picked image.
        assertEquals("1/3", pageCounter(screen));

        printAndWait(screen);

        // printedPages sorts by the n in job<id>-page<n>.png, so index i is page i + 1.
        List<File> pages = printedPages(new File(printerDir, "out"));
        assertEquals(3, pages.size());
        for (int i = 0; i < 3; i++) {
            // A 1/8 decode is enough because near samples at fractions of the size; fy 0.005 lands
            // on the top rows, which must be white paper, not image.
            Bitmap page = decode(pages.get(i), 8);
            assertTrue("page " + (i + 1), near(colours[i], page, 0.5, 0.5));
            assertTrue("page " + (i + 1) + " margin", near(Color.WHITE, page, 0.5, 0.005));
        }
        assertEquals(printedBefore + 3, Integer.parseInt(printer.get("printed.pages")));
        // Only home screens are destroyed by TestSupport, so this screen is destroyed here.
        controller.pause().stop().destroy();
    }

    @Test
    public void pickerKeepsToTheCountGroupsByFolderAndRefusesAnEmptyChoice() throws Exception {
        File camera = tmp.newFolder("Camera");
        File saved = tmp.newFolder("Saved");
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Nine images in Camera plus one in Saved make ten readable images, one more than the
            // picker allows.
            files.add(bandedImage(new File(camera, i + ".png"), 40, 30, Color.GRAY));
        }
        files.add(bandedImage(new File(saved, "s.png"), 40, 30, Color.GRAY));
        // This file is never written; a grid count of 10 rather than 11 shows that the picker
        // leaves out rows whose file is gone.
        files.add(new File(camera, "deleted.png")); // a media store row whose file is gone
        mediaStore(files.toArray(new File[0]));

        ActivityController<MultiImageSelectorActivity> controller =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, openPicker()).setup();
        MultiImageSelectorActivity picker = controller.get();
        GridView grid = picker.findViewById(R.id.gridView);
        assertEquals(10, grid.getAdapter().getCount());

        // Confirming with nothing selected shows the tip toast and starts nothing.
        shadowOf(picker).clickMenuItem(R.id.confirmItem);
        assertEquals(picker.getString(R.string.add_picture_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        for (int i = 0; i < 9; i++) {
            tap(grid, i);
        }
        assertEquals("Select images (9/9)", picker.getTitle().toString());
        // The tenth tap is refused with a toast, and the title stays at 9/9.
        tap(grid, 9);
        assertEquals("You can select at most 9 images", ShadowToast.getTextOfLatestToast());
        assertEquals("Select images (9/9)", picker.getTitle().toString());
        // Tapping a selected cell toggles it off, which frees one slot for the Saved image.
        tap(grid, 0); // unselects
        assertEquals("Select images (8/9)", picker.getTitle().toString());

        // the folder list: all images, then each folder; the Saved folder shows its one image
        picker.findViewById(R.id.folderTextView).performClick();
        Dialog folders = ShadowDialog.getLatestDialog();
        // The folder list is an androidx AlertDialog, hence the cast to reach its ListView.
        ListView list = ((AlertDialog) folders).getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("All images (10)", list.getAdapter().getItem(0).toString());
        assertEquals("Camera (9)", list.getAdapter().getItem(1).toString());
        assertEquals("Saved (1)", list.getAdapter().getItem(2).toString());
        // Picking Saved closes the dialog, relabels the folder view and narrows the grid to its
        // one image, so position 0 is now s.png.
        shadowOf(list).performItemClick(2);
        assertFalse(folders.isShowing());
        assertEquals("Saved", ((TextView) picker.findViewById(R.id.folderTextView)).getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);

        shadowOf(picker).clickMenuItem(R.id.confirmItem);
        Intent album = shadowOf(picker).getNextStartedActivity();
        assertEquals(AlbumPrintActivity.class.getName(), album.getComponent().getClassName());
        // The eight Camera images still selected plus s.png give 9 absolute paths; the first
        // Camera file was unselected earlier.
        List<String> chosen = album.getStringArrayListExtra("selectPhotos");
        assertEquals(9, chosen.size());
        assertFalse(chosen.contains(files.get(0).getAbsolutePath()));
        assertTrue(chosen.contains(files.get(9).getAbsolutePath()));
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
    }
}
