/*
 * Keeps the application context in a static field for getContext(), which returns null until
 * onCreate runs, and on startup reads the saved "language" preference and applies it.
 */
package com.zalrobex.cattleprinter.ui.base;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.zalrobex.cattleprinter.util.language.LanguageUtil;
import com.zalrobex.cattleprinter.util.language.SpUtil;

/**
 * 文件名：CattleApplication
 * 功能：记录整个应用
 */
public class CattleApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
        String language = SpUtil.getInstance(this)
                .getString("language");

        // Only API levels below Android N apply the saved language here; newer levels skip this
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(this, language);
        }
    }

    public static Context getContext() {
        return context;
    }
}
