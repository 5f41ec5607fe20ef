/*
 * Drives the album print screen with small single-colour images, opens the print settings screen
 * through the menu, changes rows of its list by position and hands its result back to the album
 * screen as an activity result. Checks then cover the album screen's page counter and preview
 * colours and the pages the StandInPrinter receives: two copies in one-by-one order with four-up
 * sheets, specified page numbers with a malformed and an out-of-range entry, black and white
 * output, and the list's recycled rows when scrolled. The row and choice constants are positions
 * in the settings list and its choice lists, so they must follow the list's order.
 */
package com.zalrobex.cattleprinter.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.base.PrintActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print menu's settings screen, its returned PrintParameter and what it changes in the
 * preview and on the printer. The album screen is opened as the image picker hands it its images.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSettingsTest extends TestSupport {

    // rows of the settings list and the entries of their choice lists
    private static final int QUALITY = 0, COLOUR = 1, PAPER_SIZE = 3, RANGE = 5, PAGES = 6, COPIES = 7,
            OUTPUT_ORDER = 8, NUP = 10, BORDERLESS = 11;
    /**
     * Positions inside each row's own choice list: SPECIFY belongs to RANGE, ONE_BY_ONE to
     * OUTPUT_ORDER, NUP_4 to NUP.
     */
    private static final int DRAFT = 0, BLACK_WHITE = 2, INCH_4x6 = 4, SPECIFY = 2, ONE_BY_ONE = 0, NUP_4 = 2;
    /**
     * Opaque yellow as ARGB, alpha ff.
     */
    private static final int YELLOW = 0xffffff00;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;
    /**
     * Kept so stopAll can destroy the album screen after each test, passing or not.
     */
    private ActivityController<AlbumPrintActivity> album;
    /**
     * The request last sent to the settings screen; confirm replays its intent to deliver the
     * result.
     */
    private ShadowActivity.IntentForResult settingsRequest;

    @After
    public void stopAll() {
        if (album != null) {
            album.pause().stop().destroy();
        }
        if (printer != null) {
            printer.stop();
        }
    }

    /** The album screen with one image of each colour (portrait, 60 x 80), page 1 shown. */
    private AlbumPrintActivity album(int... colours) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int colour : colours) {
            // tmp.newFile gives every image its own file; each one is a single colour at 60 x 80.
            paths.add(bandedImage(tmp.newFile(), 60, 80, colour).getAbsolutePath());
        }
        Intent intent = new Intent(app(), AlbumPrintActivity.class).putStringArrayListExtra("selectPhotos", paths);
        album = Robolectric.buildActivity(AlbumPrintActivity.class, intent).setup();
        return album.get();
    }

    private PrintSettingsActivity openSettings(PrintActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.printSettingsItem);
        // Saved in the field because confirm needs this same intent later.
        settingsRequest = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PrintSettingsActivity.class.getName(), settingsRequest.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrintSettingsActivity.class, settingsRequest.intent).setup().get();
    }

    /** Confirms the settings; when the screen closes, its result goes back to the print screen. */
    private void confirm(PrintActivity screen, PrintSettingsActivity settings) {
        shadowOf(settings).clickMenuItem(R.id.confirmItem);
        // A settings screen that refuses its input stays open and no result is delivered, so the
        // print screen keeps its earlier settings.
        if (settings.isFinishing()) {
            shadowOf(screen).receiveResult(settingsRequest.intent, shadowOf(settings).getResultCode(),
                    shadowOf(settings).getResultIntent());
        }
    }

    @Test
    public void twoCopiesOneByOneWithFourUpSendsEverySheetOncePerCopy() throws Exception {
        printer = startPrinter("127.0.0.12", tmp.getRoot());
        AlbumPrintActivity screen = album(Color.RED, Color.GREEN, Color.BLUE, YELLOW, Color.CYAN);
        assertEquals("1/5", pageCounter(screen));

        PrintSettingsActivity settings = openSettings(screen);
        choose(settings, QUALITY, DRAFT);
        choose(settings, PAPER_SIZE, INCH_4x6);
        type(settings, COPIES, "2");
        choose(settings, OUTPUT_ORDER, ONE_BY_ONE);
        choose(settings, NUP, NUP_4);
        confirm(screen, settings);
        assertEquals(screen.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        // Four-up places images 1 to 4 on sheet 1 and image 5 on sheet 2, so five images give 2
        // sheets; red is top left and yellow bottom right.
        assertEquals("1/2", pageCounter(screen));
        assertColourAt(Color.RED, preview(screen), 0.27, 0.27);
        assertColourAt(YELLOW, preview(screen), 0.73, 0.73);

        printAndWait(screen);
        // two sheets (images 1-4, image 5), the whole set once per copy: 1, 2, 1, 2
        List<File> pages = printedPages(new File(tmp.getRoot(), "out"));
        assertEquals(4, pages.size());
        for (int i = 0; i < 4; i++) {
            BufferedImage page = ImageIO.read(pages.get(i));
            assertEquals(1204, page.getWidth()); // 4 x 6 in (102 x 152 mm) at draft's 300 x 600 dpi
            assertEquals(3590, page.getHeight());
            // Even indexes hold sheet 1 and odd ones sheet 2, from the 1, 2, 1, 2 order; sheet 2's
            // top right slot is blank paper.
            if (i % 2 == 0) {
                assertColourAt(Color.RED, page, 0.27, 0.27);
                assertColourAt(Color.GREEN, page, 0.73, 0.27);
                assertColourAt(Color.BLUE, page, 0.27, 0.73);
                assertColourAt(YELLOW, page, 0.73, 0.73);
            } else {
                assertColourAt(Color.CYAN, page, 0.27, 0.27);
                assertColourAt(Color.WHITE, page, 0.73, 0.27);
            }
        }
        assertEquals("4", printer.get("printed.pages"));
    }

    @Test
    public void specifiedPagesPickTheirImagesAndARangeOutsideThePagesIsRefused() throws Exception {
        AlbumPrintActivity screen = album(Color.RED, Color.GREEN, Color.BLUE);

        PrintSettingsActivity settings = openSettings(screen);
        choose(settings, RANGE, SPECIFY);
        // '3,1-' ends in an open range, so the settings screen must refuse it and stay open.
        type(settings, PAGES, "3,1-");
        confirm(screen, settings);
        assertEquals(settings.getString(R.string.page_number_format_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // '3,1' keeps the given order: page 1 shows image 3 (blue), page 2 image 1 (red).
        type(settings, PAGES, "3,1");
        confirm(screen, settings);
        assertTrue(settings.isFinishing());
        assertEquals("1/2", pageCounter(screen));
        assertColourAt(Color.BLUE, preview(screen), 0.5, 0.5);
        screen.findViewById(R.id.nextPageButton).performClick();
        assertEquals("2/2", pageCounter(screen));
        assertColourAt(Color.RED, preview(screen), 0.5, 0.5);

        settings = openSettings(screen);
        // Pages 5 to 7 lie beyond the three images, so the album screen is left with no pages:
        // counter 0/0 and a null preview.
        type(settings, PAGES, "5-7");
        confirm(screen, settings);
        assertEquals(screen.getString(R.string.specified_page_number_out_range), ShadowToast.getTextOfLatestToast());
        assertEquals("0/0", pageCounter(screen));
        assertNull(preview(screen));
        // with no pages the print button starts nothing
        ShadowDialog.reset();
        screen.findViewById(R.id.printButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void blackAndWhitePrintsGreyPages() throws Exception {
        printer = startPrinter("127.0.0.12", tmp.getRoot());
        AlbumPrintActivity screen = album(Color.RED);
        PrintSettingsActivity settings = openSettings(screen);
        choose(settings, COLOUR, BLACK_WHITE);
        choose(settings, QUALITY, DRAFT);
        choose(settings, PAPER_SIZE, INCH_4x6);
        confirm(screen, settings);
        // Read at the preview's centre, inside the single red image.
        assertGrey(preview(screen).getPixel(preview(screen).getWidth() / 2, preview(screen).getHeight() / 2));

        printAndWait(screen);
        List<File> pages = printedPages(new File(tmp.getRoot(), "out"));
        assertEquals(1, pages.size());
        BufferedImage page = ImageIO.read(pages.get(0));
        assertGrey(page.getRGB(page.getWidth() / 2, page.getHeight() / 2));
        // 1% from the top is margin, which must stay white and not turn grey.
        assertColourAt(Color.WHITE, page, 0.5, 0.01);
    }

    @Test
    public void scrollingToTheBorderlessRowGivesItASwitch() throws Exception {
        PrintSettingsActivity settings = openSettings(album(Color.RED));
        ListView list = settings.findViewById(R.id.listView);
        // Confirms row 11 starts off screen, otherwise the scroll would not exercise row reuse.
        assertTrue(list.getLastVisiblePosition() < BORDERLESS); // the small screen shows only the first rows
        list.scrollListBy(list.getHeight()); // rows leaving the top are handed to the rows coming in
        // Child indexes count from the first visible row, hence the shift by
        // getFirstVisiblePosition.
        View row = list.getChildAt(BORDERLESS - list.getFirstVisiblePosition());
        assertTrue(row.findViewById(R.id.valueSwitch) instanceof Switch);
        // the page numbers row, grey while the range is all pages, leaves its grey behind
        for (int position = COPIES; position < BORDERLESS; position++) {
            TextView name = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.nameTextView);
            assertNotEquals(Color.GRAY, name.getCurrentTextColor());
        }
    }

    /** A grey that is not the paper's white: the red image without its colour. */
    private static void assertGrey(int argb) {
        // Channels from ARGB: 0xff4c4c4c gives r = g = b = 76 and passes; white fails r < 160 and
        // red fails the r minus g limit of 8.
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        assertTrue(String.format("#%06x is not a dark grey", argb & 0xffffff),
                Math.abs(r - g) <= 8 && Math.abs(g - b) <= 8 && r < 160);
    }
}
