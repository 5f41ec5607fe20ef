/*
 * Shows a single text page whose title and body come from getTitleId and getTextId. Both are
 * called in onCreate, so a subclass can override them to show another document. Up closes the
 * page.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;

// 用户协议
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitleId());
        }

        TextView agreementTextView = findViewById(R.id.agreementTextView);
        agreementTextView.setText(getTextId());
    }

    // 标题
    protected int getTitleId() {
        return R.string.user_agreement;
    }

    // 正文
    protected int getTextId() {
        return R.string.user_agreement_text;
    }

    /**
     * Consumes every item; only Up does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
