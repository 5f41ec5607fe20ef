/*
 * Shows four rows whose right-hand texts live in the values list given to the adapter. Login
 * starts LoginActivity for a result. The phone number that result returns, or the one stored in
 * SPUtil at start, is written into row 0 by showPhoneNumber, which then refreshes the adapter.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.adapter.RightArrowAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.SPUtil;

import java.util.Arrays;
import java.util.List;

// 个人中心：登录、视频介绍、用户协议、隐私政策
public class PersonalCenterActivity extends BaseActivity {
    /**
     * Request code that lets onActivityResult pick out the login result.
     */
    private static final int REQUEST_LOGIN = 1;

    private List<String> values;
    private RightArrowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.personal_center_title);
        }

        List<String> names = Arrays.asList(getString(R.string.personal_center_login),
                getString(R.string.personal_center_video_introduction),
                getString(R.string.user_agreement), getString(R.string.privacy_policy));
        // Arrays.asList gives a fixed-size list that still allows set, which showPhoneNumber
        // relies on; only index 0 is ever changed.
        values = Arrays.asList("", "", "", "");
        ListView listView = findViewById(R.id.listView);
        // values is passed here and is later changed in place by showPhoneNumber, which follows
        // each change with notifyDataSetChanged.
        adapter = RightArrowAdapter.createInstance(this, R.layout.item_right_arrow, names, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) { // 登录
                    startActivityForResult(new Intent(PersonalCenterActivity.this, LoginActivity.class), REQUEST_LOGIN);
                } else if (position == 1) { // 视频介绍
                    startActivity(new Intent(PersonalCenterActivity.this, VideoIntroductionActivity.class));
                } else if (position == 2) { // 用户协议
                    startActivity(new Intent(PersonalCenterActivity.this, UserAgreementActivity.class));
                } else if (position == 3) { // 隐私政策
                    startActivity(new Intent(PersonalCenterActivity.this, PrivacyPolicyActivity.class));
                }
            }
        });

        // 显示上次登录保存的手机号
        showPhoneNumber((String) SPUtil.get(this, LoginActivity.SP_PHONE_NUMBER, ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or one with no data, leaves the row as it is; a missing or empty
        // phone number in the result shows the not-logged-in text.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            showPhoneNumber(data.getStringExtra("phone_number"));
        }
    }

    // 已登录时在登录行显示手机号，否则显示"未登录"
    private void showPhoneNumber(String phoneNumber) {
        // Null and empty both count as not logged in, for example the default "" that SPUtil
        // returns before any login was saved.
        values.set(0, TextUtils.isEmpty(phoneNumber) ? getString(R.string.personal_center_not_logged_in) : phoneNumber);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
