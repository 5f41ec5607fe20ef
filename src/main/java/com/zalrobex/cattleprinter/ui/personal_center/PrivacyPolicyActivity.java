/*
 * Reuses the user agreement screen's layout and behaviour, overriding only the two resource ids
 * that its onCreate reads.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import com.zalrobex.cattleprinter.R;

// 隐私政策：与用户协议同一页面，只是标题和正文不同
public class PrivacyPolicyActivity extends UserAgreementActivity {

    @Override
    protected int getTitleId() {
        return R.string.privacy_policy;
    }

    @Override
    protected int getTextId() {
        return R.string.privacy_policy_text;
    }
}
