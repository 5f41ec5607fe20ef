/*
 * Checks that choosing a language in SettingsActivity is stored through SpUtil under
 * SpUtil.LANGUAGE, and that both the open home screen and the settings screen change their text.
 * The language row opens a two-item dialog, and after a choice the main looper is idled so the
 * app's broadcast reaches the home screen. The SpUtil singleton is reset by reflection before and
 * after each test.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.util.language.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The language chosen in settings is stored and the home screen follows it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends TestSupport {

    /**
     * SpUtil keeps the preferences of the first Application it saw; each Robolectric test has a
     * new one, so the singleton is dropped around every test (and no choice leaks to others).
     */
    @Before
    @After
    public void forgetSpUtil() throws Exception {
        // Reflection is needed because spUtil is private. The field is static, so null is passed
        // as the target object as well as the new value.
        Field instance = SpUtil.class.getDeclaredField("spUtil");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void switchingLanguageChangesTheHomeButtonsAndTheSettingsScreen() {
        MainActivity home = launchHome();
        Button photo = home.findViewById(R.id.photoPrintButton);
        // English is what the home screen shows before any choice.
        assertEquals("Photo print", photo.getText().toString());

        home.findViewById(R.id.settingsImageButton).performClick();
        ActivityController<SettingsActivity> settings = Robolectric
                .buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();

        chooseLanguage(settings.get(), 0); // 简体中文
        assertEquals("zh", SpUtil.getInstance(app()).getString(SpUtil.LANGUAGE));
        // The photo button captured before the switch now shows Chinese, so the home screen
        // updates its views in place.
        assertEquals("拍照打印", photo.getText().toString());
        assertEquals("文件打印", ((Button) home.findViewById(R.id.fileButton)).getText().toString());
        assertEquals("相册打印", ((Button) home.findViewById(R.id.albumButton)).getText().toString());
        assertEquals("证件照打印", ((Button) home.findViewById(R.id.standardPhotoButton)).getText().toString());
        assertEquals("证件打印", ((Button) home.findViewById(R.id.certificatePrintButton)).getText().toString());
        // the settings screen is shown again in Chinese
        SettingsActivity chinese = settings.get();
        // Row 2 is the language row, now titled in Chinese.
        assertEquals("语言", rowName(chinese, 2));

        chooseLanguage(chinese, 1); // English
        assertEquals("en", SpUtil.getInstance(app()).getString(SpUtil.LANGUAGE));
        assertEquals("Photo print", photo.getText().toString());
        assertEquals("Language", rowName(settings.get(), 2));
        settings.pause().stop().destroy();
    }

    private static void chooseLanguage(SettingsActivity settings, int which) {
        ((ListView) settings.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers exactly two languages, and which indexes into them.
        assertEquals(2, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle(); // the broadcast reaches the home screen
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so the text
     * reflects the current language even before the list is drawn again.
     */
    private static String rowName(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.listView);
        return ((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.nameTextView)).getText().toString();
    }
}
