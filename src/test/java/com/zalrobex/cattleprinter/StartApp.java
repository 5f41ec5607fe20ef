package com.zalrobex.cattleprinter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test run): launches the app's launcher activity under Robolectric
 * with the printer address set to 127.0.0.1, accepts the privacy dialog of the first launch, lets
 * one status poll reach the screen and writes the screen to target/screen.png.
 * Needs the stand-in printer (stubs/printer) on 127.0.0.1:9100; without it the screen shows
 * the printer offline.
 */
public class StartApp {

    public static void main(String[] args) {
        // runClasses gives Run its Robolectric runner and Android environment, which plain main
        // code would not have. Each failure is printed with its trace.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // MainActivity's polling thread never ends
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public static class Run {

        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            SPUtil.put(app, "sp_printer_ip", "127.0.0.1");

            // As a launcher does: the package's MAIN/LAUNCHER activity from the manifest
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class name comes from the manifest, so a change of launcher activity needs no
            // change here. asSubclass fails at once if that class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs create, start, resume and visible, so the decor view is laid out and
            // has a size for the drawing below.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());

            // First launch: accept the privacy agreement as a user would
            Dialog privacy = ShadowDialog.getLatestDialog();
            // Only the first launch shows the dialog. On later runs there may be no dialog, or one
            // already dismissed.
            if (privacy != null && privacy.isShowing()) {
                privacy.findViewById(R.id.btn_enter).performClick();
                looper.idle();
            }

            // The status poll runs every 3 s on its own thread and posts its result to the UI
            // thread: wait for that post and run it.
            long end = System.currentTimeMillis() + 10000;
            // isIdle turns false once the poll thread posts its result to the main looper. The
            // sleep gives that thread time to run.
            while (looper.isIdle() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            if (looper.isIdle()) {
                throw new AssertionError("no status poll reached the screen in 10 s");
            }
            looper.idle();

            TextView status = activity.findViewById(R.id.printerStatusTextView);
            TextView battery = activity.findViewById(R.id.remainBatteryTextView);
            System.out.println("printer status: " + status.getText() + ", battery: " + battery.getText());

            View screen = activity.getWindow().getDecorView();
            // The size follows the qualifiers: 360 x 800 dp at xhdpi (2x) is 720 x 1600 px.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist; FileOutputStream does not create it.
            File png = new File("target", "screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png.getAbsolutePath());
        }
    }
}
