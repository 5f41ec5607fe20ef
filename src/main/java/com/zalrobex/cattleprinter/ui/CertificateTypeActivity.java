/*
 * Lists five certificate kinds by their localized names and, on a tap, opens
 * CertificateAddActivity with the matching certificate_type key. The names array and
 * CERTIFICATE_TYPES are parallel, so the tapped position indexes both. The Up arrow just closes
 * the screen.
 */
package com.zalrobex.cattleprinter.ui;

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

/**
 * 证件类型列表：选中一种类型后打开CertificateAddActivity添加该证件的正反面
 */
public class CertificateTypeActivity extends BaseActivity {

    /**
     * certificate_type values CertificateAddActivity knows, in the order of the list.
     */
    private static final String[] CERTIFICATE_TYPES = {
            "common_certificates",
            "household_registration_book",
            "motor_vehicle_certificate",
            "business_license",
            "combination_certificate"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_type);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.certificate_print);
        }

        // Must keep the same order and length as CERTIFICATE_TYPES: the row at position 2 shows
        // the motor vehicle name and sends motor_vehicle_certificate, and an extra row here would
        // index past the end of that array.
        String[] names = {
                getString(R.string.common_certificates),
                getString(R.string.household_registration_book),
                getString(R.string.motor_vehicle_certificate),
                getString(R.string.business_license),
                getString(R.string.combination_certificate)
        };
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(RightArrowAdapter.createInstance(this, R.layout.item_right_arrow, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CertificateTypeActivity.this, CertificateAddActivity.class);
                // The list position maps to the key at the same index, so tapping the fourth row
                // sends business_license.
                intent.putExtra("certificate_type", CERTIFICATE_TYPES[position]);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true for any item, so every selection counts as handled, but only the home (Up)
     * button acts, by finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
