package com.zalrobex.cattleprinter.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;

/**
 * 加载框、打印进度框和提示框工具类，创建的对话框均已显示
 */
public class LoadDialogUtil {

    /**
     * 加载框：转圈加提示文字，可按返回键取消，点外部不取消
     */
    public static Dialog createLoadingDialog(Context context, String text) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        TextView tipTextView = dialog.findViewById(R.id.tipTextView);
        tipTextView.setText(text);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 打印进度框：与加载框相同，调用者更新R.id.tipTextView的文字，
     * 取消(返回键)时触发调用者设置的OnCancelListener以取消打印
     */
    public static Dialog createPrintingDialog(Context context, String text) {
        return createLoadingDialog(context, text);
    }

    /**
     * 提示框：显示一条消息和“知道了”按钮
     */
    public static Dialog createAlertDialog(Context context, String text) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(context.getString(R.string.got_it), null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        return dialog;
    }

    /**
     * 关闭对话框，可传null
     */
    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
