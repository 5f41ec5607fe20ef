/*
 * Checks the home screen's first-launch privacy dialog: its tips text carries two clickable links
 * that open the user agreement and the privacy policy, accepting closes it and stores true under
 * sp_privacy, and declining stores false and finishes the screen. A second launch within the same
 * test must read the stored choice and show no dialog.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.personal_center.PrivacyPolicyActivity;
import com.zalrobex.cattleprinter.ui.personal_center.UserAgreementActivity;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.zalrobex.cattleprinter.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first launch asks for the privacy agreement. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends TestSupport {

    @Test
    public void acceptStoresTheChoiceAndTheLinksOpenTheAgreements() {
        // Robolectric starts each test with empty preferences, so the dialog must appear on this
        // launch.
        MainActivity home = home().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        // Taken over the whole text; the first span is expected to open the user agreement and the
        // second the privacy policy.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.getText().length(),
                ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tips);
        assertEquals(UserAgreementActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(tips);
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(dialog.isShowing());
        // Read with default false, so only a written true passes.
        assertEquals(true, SPUtil.get(app(), "sp_privacy", false));

        // the next launch goes straight to the home screen
        ShadowDialog.reset();
        // A new MainActivity reads the stored true and must not show the dialog.
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineStoresFalseAndCloses() {
        ActivityController<MainActivity> controller = home();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(controller.get().isFinishing());
        // Read with default true here, so false proves the decline wrote a value.
        assertEquals(false, SPUtil.get(app(), "sp_privacy", true));
    }
}
