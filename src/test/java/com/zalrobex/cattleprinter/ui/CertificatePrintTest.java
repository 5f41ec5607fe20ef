package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Certificate print from the gallery: type, front and back through the crop, page, print. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePrintTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    /** Taps a side, chooses the gallery, picks the image at position, crops: the add screen gets it. */
    private static void addSide(ActivityController<CertificateAddActivity> add, int side, int position) {
        add.get().findViewById(side).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choosePhotoTextView).performClick();
        Intent edit = pick(shadowOf(add.get()).getNextStartedActivity(), position);
        assertEquals(1.5851852f, edit.getFloatExtra("clip_aspect_ratio", 0), 1e-6);
        Intent back = crop(edit);
        assertEquals(CertificateAddActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        add.newIntent(back);
    }

    @Test
    public void frontAndBackFromTheGalleryPrintOnOnePage() throws Exception {
        File dcim = tmp.newFolder("DCIM");
        mediaStore(bandedImage(new File(dcim, "front.png"), 500, 320, Color.RED),
                bandedImage(new File(dcim, "back.png"), 500, 320, Color.BLUE));
        File printerDir = tmp.newFolder("printer");
        printer = startPrinter("127.0.0.13", printerDir);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity home = launchHome();
        home.findViewById(R.id.certificatePrintButton).performClick();
        ActivityController<CertificateTypeActivity> types = Robolectric.buildActivity(CertificateTypeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        shadowOf((ListView) types.get().findViewById(R.id.listView)).performItemClick(0);
        ActivityController<CertificateAddActivity> add = Robolectric.buildActivity(CertificateAddActivity.class,
                shadowOf(types.get()).getNextStartedActivity()).setup();
        CertificateAddActivity screen = add.get();
        assertEquals(screen.getString(R.string.common_certificates),
                ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        // confirm with no side yet
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.add_picture_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        addSide(add, R.id.firstCerRelativeLayout, 0);
        addSide(add, R.id.secondCerRelativeLayout, 1);
        for (int id : new int[]{R.id.firstCerImageView, R.id.secondCerImageView}) {
            ImageView side = screen.findViewById(id);
            assertEquals(View.VISIBLE, side.getVisibility());
            assertNotNull(side.getDrawable());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.firstCerRelativeLayout).getVisibility());

        screen.findViewById(R.id.btn_confirm).performClick();
        Intent print = shadowOf(screen).getNextStartedActivity();
        assertEquals(CertificatePrintActivity.class.getName(), print.getComponent().getClassName());
        ActivityController<CertificatePrintActivity> controller =
                Robolectric.buildActivity(CertificatePrintActivity.class, print).setup();
        CertificatePrintActivity printScreen = controller.get();
        assertEquals("1/1", pageCounter(printScreen));

        printAndWait(printScreen);

        // one page: the front in the upper third, the back in the lower, white between
        List<File> pages = printedPages(new File(printerDir, "out"));
        assertEquals(1, pages.size());
        Bitmap page = decode(pages.get(0), 8);
        assertTrue(near(Color.RED, page, 0.5, 0.3));
        assertTrue(near(Color.WHITE, page, 0.5, 0.5));
        assertTrue(near(Color.BLUE, page, 0.5, 0.7));
        controller.pause().stop().destroy();
        add.pause().stop().destroy();
    }

    @Test
    public void eachTypeOpensTheAddScreenForIt() {
        ActivityController<CertificateTypeActivity> types =
                Robolectric.buildActivity(CertificateTypeActivity.class).setup();
        ListView list = types.get().findViewById(R.id.listView);
        String[] expected = {"common_certificates", "household_registration_book", "motor_vehicle_certificate",
                "business_license", "combination_certificate"};
        int[] titles = {R.string.common_certificates, R.string.household_registration_book,
                R.string.motor_vehicle_certificate, R.string.business_license, R.string.combination_certificate};
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent add = shadowOf(types.get()).getNextStartedActivity();
            assertEquals(expected[i], add.getStringExtra("certificate_type"));
            CertificateAddActivity screen = Robolectric.buildActivity(CertificateAddActivity.class, add).setup().get();
            assertEquals(screen.getString(titles[i]),
                    ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
