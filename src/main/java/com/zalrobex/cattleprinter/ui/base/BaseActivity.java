/*
 * Wraps each screen's base context with the language read from SpUtil before the activity uses
 * that context, so subclasses resolve their strings in the saved language.
 */
package com.zalrobex.cattleprinter.ui.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrobex.cattleprinter.util.language.LanguageUtil;
import com.zalrobex.cattleprinter.util.language.SpUtil;

/**
 * 文件名：BaseActivity
 * 功能：所有界面的基类，按保存的语言创建界面
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = SpUtil.getInstance(newBase).getString(SpUtil.LANGUAGE);
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, language));
    }
}
