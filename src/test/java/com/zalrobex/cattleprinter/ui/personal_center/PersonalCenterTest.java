/*
 * Drives the personal center, login, video and agreement screens under Robolectric against a
 * StandInServer that the app is pointed at through SPUtil. Each test gets a fresh server on a port
 * chosen at start, with its folders under a per-test TemporaryFolder, and the server is stopped
 * afterwards. The login tests type the number, ask for a code, read that code back from the server
 * with getCaptcha, and then check the toasts, alerts, activity results and stored preference the
 * app leaves behind. Small helpers click list rows, read the login row's value, parse the
 * countdown text and match alert messages.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.util.RetrofitUtil;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal center, captcha login against the stand-in server, video and agreements. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest extends TestSupport {

    /**
     * The number typed on the login screen and looked up on the server. The first test splits it
     * at index 10 to watch the code button turn from disabled to enabled as the eleventh digit
     * arrives.
     */
    private static final String PHONE = "13800138000";

    /**
     * Gives each test fresh directories for the server, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick a free port, so the URL has to be read back with getBaseUrl
        // and cannot be assumed.
        server = new StandInServer(0, tmp.newFolder("server"), tmp.newFolder("fw"));
        server.start();
        // Stored before any activity starts, so the app's requests go to this server.
        // SP_SERVER_URL is the key RetrofitUtil reads.
        SPUtil.put(app(), RetrofitUtil.SP_SERVER_URL, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, failed or not, so no server keeps its port open into the next
        // test.
        server.stop();
    }

    @Test
    public void loginFromHomeShowsTheNumberNowAndOnTheNextLaunch() {
        MainActivity home = launchHome();
        home.findViewById(R.id.myImageButton).performClick();
        // The home button starts the center with a plain startActivity. This intent is reused at
        // the end of the test to simulate the next launch.
        Intent toCenter = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonalCenterActivity.class.getName(), toCenter.getComponent().getClassName());
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class, toCenter)
                .setup().get();
        // A fresh install has no stored number, so row 0 shows the not-logged-in text.
        assertEquals(app().getString(R.string.personal_center_not_logged_in), loginRowValue(center));

        // Row 0 starts LoginActivity for a result. The test later hands that result back by hand.
        ShadowActivity.IntentForResult toLogin = openRow(center, 0);
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup();
        LoginActivity login = controller.get();

        TextView getCode = login.findViewById(R.id.tv_get_code);
        TextView phone = login.findViewById(R.id.et_phone_number);
        // Ten of the eleven digits leave the code button disabled, and appending the last one
        // enables it.
        phone.setText(PHONE.substring(0, 10));
        assertFalse(getCode.isEnabled());
        phone.append(PHONE.substring(10));
        assertTrue(getCode.isEnabled());

        getCode.performClick();
        // The code is requested over the network, so the test waits up to 10000 ms for the success
        // toast instead of asserting at once.
        waitUntil(() -> app().getString(R.string.captcha_send_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // the countdown runs and holds the button
        int left = secondsLeft(getCode);
        // The countdown starts at 60 or less. The lower bound of 55 allows for time passing before
        // the first read.
        assertTrue("" + left, left > 55 && left <= 60);
        // Advancing the main looper's clock by 20 seconds runs the countdown without real waiting.
        // For example, 59 seconds left becomes 39, within the delta of 1 that the next assertion
        // allows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(left - 20, secondsLeft(getCode), 1);
        assertFalse(getCode.isEnabled());

        ((TextView) login.findViewById(R.id.et_verify_code)).setText(server.getCaptcha(PHONE));
        ((CheckBox) login.findViewById(R.id.checkbox_privacy)).setChecked(true);
        // With the server's own code typed and the privacy box ticked, the click goes straight to
        // the login request, and the activity finishing is the sign that it succeeded.
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing, 10000);
        assertEquals(app().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());

        // Robolectric does not deliver the result by itself, so the test passes the login's result
        // code and intent to the center, as the framework would on return.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(center).receiveResult(toLogin.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        controller.pause().stop().destroy();
        // The center shows the number as soon as the result arrives.
        assertEquals(PHONE, loginRowValue(center));

        // the next launch reads the stored number
        PersonalCenterActivity next = Robolectric.buildActivity(PersonalCenterActivity.class, toCenter)
                .setup().get();
        // A second center built from the same intent gets no result, so the number it shows can
        // only come from storage.
        assertEquals(PHONE, loginRowValue(next));
    }

    @Test
    public void loginWithoutTheBoxAsksForConsentWhoseAcceptTicksItAndLogsIn() {
        // Starts from a login screen with the code typed and the privacy box left unticked.
        ActivityController<LoginActivity> controller = loginWithCode();
        LoginActivity login = controller.get();
        CheckBox box = login.findViewById(R.id.checkbox_privacy);

        // exit closes the dialog and sends nothing
        login.findViewById(R.id.btn_login).performClick();
        // With the box unticked, the login click shows a consent dialog, which is the most recent
        // dialog.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // Checks that exit neither ticks the box nor finishes the screen.
        consent.findViewById(R.id.btn_exit).performClick();
        assertFalse(consent.isShowing());
        assertFalse(box.isChecked());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btn_login).performClick();
        consent = ShadowDialog.getLatestDialog();
        // Accepting with btn_enter ticks the box and goes on to log in without a second click.
        consent.findViewById(R.id.btn_enter).performClick();
        assertTrue(box.isChecked());
        waitUntil(login::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result intent carries the number under "phone_number", and the same number is saved
        // under SP_PHONE_NUMBER, which the first test's second launch reads.
        assertEquals(PHONE, shadowOf(login).getResultIntent().getStringExtra("phone_number"));
        assertEquals(PHONE, SPUtil.get(app(), LoginActivity.SP_PHONE_NUMBER, ""));
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongCodeShowsLoginFailAndServerDownShowsCaptchaSendFail() {
        ActivityController<LoginActivity> controller = loginWithCode();
        LoginActivity login = controller.get();
        String code = server.getCaptcha(PHONE);
        // Adds one to the server's code and wraps at a million, keeping six digits with leading
        // zeros. For example, 123456 becomes 123457 and 999999 becomes 000000, so the guess
        // differs from any six-digit code.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        ((TextView) login.findViewById(R.id.et_verify_code)).setText(wrong);
        ((CheckBox) login.findViewById(R.id.checkbox_privacy)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // A rejected code shows an alert with login_fail rather than a toast, and the screen stays
        // open.
        waitUntil(() -> alertShows(R.string.login_fail), 10000);
        assertFalse(login.isFinishing());
        // Nothing is stored on failure, so the "" default comes back.
        assertEquals("", SPUtil.get(app(), LoginActivity.SP_PHONE_NUMBER, ""));

        // after the countdown the code can be asked again; with the server down that fails
        TextView getCode = login.findViewById(R.id.tv_get_code);
        // 61 seconds of looper time outlast the countdown started in loginWithCode, so the button
        // returns to its retrieve text and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(app().getString(R.string.captcha_retrieve), getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        // With the server stopped the request cannot connect, and the send-fail alert follows.
        server.stop();
        getCode.performClick();
        waitUntil(() -> alertShows(R.string.captcha_send_fail), 10000);
        assertTrue(getCode.isEnabled());
        controller.pause().stop().destroy();
    }

    @Test
    public void videoIntroductionAndAgreementsOpenFromThePersonalCenter() {
        // Built without an intent, since these rows only start other screens.
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();

        Intent toVideo = openRow(center, 1).intent;
        assertEquals(VideoIntroductionActivity.class.getName(), toVideo.getComponent().getClassName());
        ActivityController<VideoIntroductionActivity> video =
                Robolectric.buildActivity(VideoIntroductionActivity.class, toVideo).setup();
        // The WebView's last loaded URL is checked only for its shape: an https address ending in
        // .mp4.
        String url = shadowOf((WebView) video.get().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://") && url.endsWith(".mp4"));
        video.pause().stop().destroy();

        Intent toAgreement = openRow(center, 2).intent;
        assertEquals(UserAgreementActivity.class.getName(), toAgreement.getComponent().getClassName());
        // Each agreement screen shows its full text resource in agreementTextView.
        assertEquals(app().getString(R.string.user_agreement_text), agreementText(
                Robolectric.buildActivity(UserAgreementActivity.class, toAgreement).setup().get()));

        Intent toPolicy = openRow(center, 3).intent;
        assertEquals(PrivacyPolicyActivity.class.getName(), toPolicy.getComponent().getClassName());
        assertEquals(app().getString(R.string.privacy_policy_text), agreementText(
                Robolectric.buildActivity(PrivacyPolicyActivity.class, toPolicy).setup().get()));
    }

    /** LoginActivity with the number typed and the code sent (the countdown running). */
    private ActivityController<LoginActivity> loginWithCode() {
        // Built directly rather than from the center, so these tests start at the login screen.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((TextView) login.findViewById(R.id.et_phone_number)).setText(PHONE);
        login.findViewById(R.id.tv_get_code).performClick();
        // Waits both for the server to hold a code for PHONE and for the success toast, so the
        // code read next is the one just sent.
        waitUntil(() -> server.getCaptcha(PHONE) != null
                && app().getString(R.string.captcha_send_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        ((TextView) login.findViewById(R.id.et_verify_code)).setText(server.getCaptcha(PHONE));
        return controller;
    }

    /**
     * Clicks one row of the center's list and returns what it started for a result. assertNotNull
     * fails the test if the row started nothing that way.
     */
    private static ShadowActivity.IntentForResult openRow(PersonalCenterActivity center, int position) {
        ListView list = center.findViewById(R.id.listView);
        shadowOf(list).performItemClick(position);
        ShadowActivity.IntentForResult next = shadowOf(center).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    private static String loginRowValue(PersonalCenterActivity center) {
        ListView list = center.findViewById(R.id.listView);
        // Idles the main looper so pending work, such as the list's layout, runs before row 0 is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the login row. Its value is either the not-logged-in text or the number.
        return ((TextView) list.getChildAt(0).findViewById(R.id.valueTextView)).getText().toString();
    }

    /** The seconds in the "resend in" text of the code button. */
    private static int secondsLeft(TextView getCode) {
        String text = getCode.getText().toString();
        // Formats captcha_resend with 99 and puts \d+ in place of the 99, so the text check holds
        // for any wording of that string.
        assertTrue(text, text.matches(app().getString(R.string.captcha_resend, 99).replace("99", "\\d+")));
        // Dropping every non-digit leaves only the seconds, which holds as long as the format
        // string has no other digits.
        return Integer.parseInt(text.replaceAll("\\D", ""));
    }

    private static String agreementText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.agreementTextView)).getText().toString();
    }

    /**
     * True only while the latest AlertDialog is showing with exactly the given message. The null
     * check covers the time before any alert appears.
     */
    private static boolean alertShows(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing()
                && app().getString(message).equals(shadowOf(alert).getMessage().toString());
    }
}
