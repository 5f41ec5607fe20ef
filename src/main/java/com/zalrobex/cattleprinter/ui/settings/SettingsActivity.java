/*
 * Shows three rows. The first two open other settings screens; the third shows the saved language
 * and opens a single-choice dialog. Picking a different language saves it, broadcasts the change
 * inside the app package and recreates this screen. getLanguageNames and LANGUAGES are parallel
 * arrays, and getLanguageIndex maps the saved code to a position in both.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.adapter.RightArrowAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.language.LanguageType;
import com.zalrobex.cattleprinter.util.language.SpUtil;

import java.util.Arrays;
import java.util.List;

// 设置：机器信息、设备维护、语言
public class SettingsActivity extends BaseActivity {

    /**
     * Language choices in the order shown by the language dialog.
     */
    private static final LanguageType[] LANGUAGES = {LanguageType.CHINESE_CN, LanguageType.ENGLISH};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_title);
        }

        List<String> names = Arrays.asList(getString(R.string.settings_machine_info),
                getString(R.string.settings_device_maintenance), getString(R.string.settings_language));
        // The row shows the name at the saved language's index; for example, a saved code matching
        // ENGLISH gives index 1 and the English label.
        List<String> values = Arrays.asList("", "", getLanguageNames()[getLanguageIndex()]);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(RightArrowAdapter.createInstance(this, R.layout.item_right_arrow, names, values));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) { // 机器信息
                    startActivity(new Intent(SettingsActivity.this, MachineInfoActivity.class));
                } else if (position == 1) { // 设备维护
                    startActivity(new Intent(SettingsActivity.this, DeviceMaintenanceActivity.class));
                } else if (position == 2) { // 语言
                    popLanguageDialog();
                }
            }
        });
    }

    private String[] getLanguageNames() {
        // Same order as LANGUAGES. A language added there needs its name here at the same index,
        // or the dialog and row labels shift.
        return new String[]{getString(R.string.language_chinese), getString(R.string.language_english)};
    }

    // 当前保存的语言在LANGUAGES中的位置
    private int getLanguageIndex() {
        String language = SpUtil.getInstance(this).getString(SpUtil.LANGUAGE);
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].getLanguage().equals(language)) {
                return i;
            }
        }
        // A code that matches no entry in LANGUAGES falls back to 1, which is ENGLISH, so both the
        // dialog and the row show English as chosen.
        return 1;
    }

    private void popLanguageDialog() {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(getLanguageNames(), getLanguageIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Compared again with the saved code, so choosing the current language
                        // only closes the dialog, with no save, broadcast or recreate.
                        if (which != getLanguageIndex()) {
                            changeLanguage(LANGUAGES[which].getLanguage());
                        }
                    }
                }).show();
    }

    /**
     * Saves the language, tells MainActivity (LanguageChangeReceiver) and shows this screen again
     * in the new language; BaseActivity applies the saved language on recreate.
     */
    private void changeLanguage(String language) {
        SpUtil.getInstance(this).putString(SpUtil.LANGUAGE, language);
        Intent intent = new Intent("com.zalrobex.cattleprinter.languagechange");
        // setPackage keeps the broadcast inside this app, so only this package's receivers get it.
        intent.setPackage(getPackageName());
        intent.putExtra("newLanguage", language);
        sendBroadcast(intent);
        // The save above must happen before this call; otherwise the recreated screen would read
        // the old value.
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
