/*
 * Plays an introduction video by loading a fixed remote URL into a WebView, and lets the page's
 * fullscreen request take over the screen. MyWebChromeClient moves the player view that the
 * WebView hands over into the videoFullView container, then hides the WebView and toolbar and
 * switches to landscape fullscreen; hiding reverses each step. customView is the shared state:
 * non-null means fullscreen is showing, and both the Back key and hideCustomView rely on it. The
 * WebView's pause, resume and teardown follow the activity lifecycle.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;

public class VideoIntroductionActivity extends BaseActivity {
    private static final String VIDEO_PATH = "https://www.printer-vendor.example/xprinter/static/CattleVideo/video_ink_cartridge.mp4";

    private WebView webView;
    private FrameLayout videoFullView;
    private View customView;
    private MyWebChromeClient webchromeclient;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_introduction);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        webView = findViewById(R.id.webView);
        videoFullView = findViewById(R.id.video_fullView);
        WebSettings webSettings = webView.getSettings();
        // A wide viewport with overview mode makes the page lay out at its own width and then zoom
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Kept in a field so that hideCustomView can call its onHideCustomView directly.
        webchromeclient = new MyWebChromeClient();
        webView.setWebChromeClient(webchromeclient);
        webView.loadUrl(VIDEO_PATH);
    }

    /**
     * True while a fullscreen player view is attached; onShowCustomView sets customView and
     * onHideCustomView clears it.
     */
    public boolean inCustomView() {
        return (customView != null);
    }

    public void hideCustomView() {
        webchromeclient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the timers paused in onPause; pauseTimers acts on every WebView in the process,
        // so the two calls must stay paired.
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any fullscreen player view that is still attached, then blanks and stops the
        // page before the WebView is destroyed.
        videoFullView.removeAllViews();
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen and consumes the event; otherwise it blanks the page to
        // stop playback and finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView();
                return true;
            } else {
                webView.loadUrl("about:blank");
                finish();
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webView.setVisibility(View.GONE);

            // A second show request while one is already active is refused by telling the WebView
            // at once that the view was hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            videoFullView.addView(view);
            customView = view;
            customViewCallback = callback;
            videoFullView.setVisibility(View.VISIBLE);

            toolbar.setVisibility(View.GONE);

            // Swapping these window flags hides the status bar for fullscreen; onHideCustomView
            // swaps them back.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when nothing is fullscreen, so repeated hide calls are harmless.
            if (customView == null) {
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customView.setVisibility(View.GONE);
            videoFullView.removeView(customView);
            customView = null;
            videoFullView.setVisibility(View.GONE);
            // Tells the WebView that the player has left fullscreen, so it can restore the inline
            // player.
            customViewCallback.onCustomViewHidden();
            webView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
}
