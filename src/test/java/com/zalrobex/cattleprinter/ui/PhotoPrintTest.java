/*
 * Runs photo printing end to end: a camera activity is registered so the capture intent from the
 * home screen resolves, the test writes a red-over-blue portrait JPEG into the Uri the app handed
 * over as EXTRA_OUTPUT, and returns RESULT_OK. That result must start PhotoPrintActivity, whose
 * one-page preview and the page the StandInPrinter receives are then checked by size and by
 * colours at fixed fractions. The print screen is torn down in finally so a failing assertion
 * still destroys it.
 */
package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Photo print, from the home screen's photo button through the camera to the printer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPrintTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void cameraPhotoIsPreviewedAndPrintedAsOnePage() throws Exception {
        printer = startPrinter("127.0.0.12", tmp.getRoot());
        // the system camera app, as the package manager of a phone lists it
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter needs it to match.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        MainActivity home = launchHome();
        home.findViewById(R.id.photoPrintButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());

        // the camera app takes a portrait photo (red above blue) into the Uri it was given
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        bandedImage(app().getContentResolver().openOutputStream(output), Bitmap.CompressFormat.JPEG,
                300, 400, Color.RED, Color.BLUE);
        // The result data is null, so the app must read the photo from the Uri it supplied rather
        // than from the returned intent.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoPrintActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PhotoPrintActivity> controller =
                Robolectric.buildActivity(PhotoPrintActivity.class, next).setup();
        PhotoPrintActivity screen = controller.get();
        try {
            assertEquals("1/1", pageCounter(screen));
            Bitmap preview = preview(screen);
            // A4 with 5 mm margins: the photo fills the width, centred, with paper above and below
            assertColourAt(Color.RED, preview, 0.5, 0.35);
            assertColourAt(Color.BLUE, preview, 0.5, 0.65);
            // White near the top edge shows the portrait photo is fitted by width and not
            // stretched to the page's height.
            assertColourAt(Color.WHITE, preview, 0.5, 0.02);

            printAndWait(screen);

            List<File> pages = printedPages(new File(tmp.getRoot(), "out"));
            assertEquals(1, pages.size());
            BufferedImage page = ImageIO.read(pages.get(0));
            assertEquals(4960, page.getWidth()); // A4 at 600 dpi
            assertEquals(7015, page.getHeight());
            assertColourAt(Color.RED, page, 0.5, 0.35);
            assertColourAt(Color.BLUE, page, 0.5, 0.65);
            assertColourAt(Color.WHITE, page, 0.5, 0.02);
            // The printer's own count must agree with the single page written to its out folder.
            assertEquals("1", printer.get("printed.pages"));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
