package com.zalrobex.cattleprinter.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.zalrobex.cattleprinter.R;

/**
 * 用户协议与隐私政策弹窗，包含 tv_note、tv_privacy_tips、btn_exit、btn_enter。
 * The content view is set in the constructor so callers can look the views up before show();
 * the texts, links and button actions are set by the caller.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        // 只能通过按钮关闭
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
