/*
 * Runs a phone-number and SMS-code login screen. onCreate binds the views, builds the resend
 * countdown, adds watchers that enable the two buttons by input length, and makes the agreement
 * and policy phrases tappable. getCaptcha asks the server for a code and, on a recognised success
 * reply, starts the countdown. login sends the phone and code, and on success saves the phone
 * number and returns it to the caller before finishing. The login click goes through the privacy
 * checkbox, or through showPrivacy, which checks the box and calls login itself.
 */
package com.zalrobex.cattleprinter.ui.personal_center;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.ui.view.PrivacyDialog;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.zalrobex.cattleprinter.util.RetrofitUtil;
import com.zalrobex.cattleprinter.util.SPUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The login result is delivered through setResult, which a caller receives only if it started this
 * activity for a result.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Key under which login stores the phone number in shared preferences; it is public so other
     * screens can read the saved number.
     */
    public static final String SP_PHONE_NUMBER = "sp_phone_number";

    private EditText etPhoneNum; // 手机号
    private EditText etVerifyCode; // 验证码
    private TextView tvGetCode; // 点击获取验证码
    private CheckBox checkboxPrivacy; // 勾选隐私条款

    /**
     * Shared by getCaptcha and login; each callback closes whatever dialog this field holds when
     * that callback runs.
     */
    private Dialog dialog; // 加载进度栏对话框

    private RetrofitUtil.ApiInterface apiService; // 获取Retrofit的APIService

    private CountDownTimer countDownTimer;
    /**
     * Set true only after a successful code send and set false in onFinish; the phone watcher
     * checks it so that typing cannot re-enable the get-code control during the countdown.
     */
    private boolean isCountdown;  // 是否处于倒计时状态
    /**
     * 60,000 ms; with the 1,000 ms INTERVAL the timer calls onTick about once per second.
     */
    public static final long TOTAL_TIME = 60 * 1000;  // 总时长60s
    public static final long INTERVAL = 1000;  // 间隔时间1s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//显示返回键
            actionBar.setDisplayShowTitleEnabled(false);//不显示原标题
        }

        etPhoneNum = findViewById(R.id.et_phone_number);
        etVerifyCode = findViewById(R.id.et_verify_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        Button btnLogin = findViewById(R.id.btn_login);
        checkboxPrivacy = findViewById(R.id.checkbox_privacy);
        TextView tvPrivacy = findViewById(R.id.tv_privacy);

        // The single API handle that both getCaptcha and login use for their requests.
        apiService = RetrofitUtil.getApiService();  // 获取Retrofit的APIService

        // 初始化CountDownTimer
        countDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                //每隔1s，自动回调
                long time = millisUntilFinished / 1000;
                // Integer division truncates, so 59,400 ms remaining is shown as 59 seconds.
                tvGetCode.setText(getString(R.string.captcha_resend, time));
            }

            @Override
            public void onFinish() {
                //倒计时结束时，自动回调
                isCountdown = false;
                tvGetCode.setText(R.string.captcha_retrieve);
                // 当手机号已输入时状态为enable
                if (etPhoneNum.getText().length() == 11) {
                    tvGetCode.setEnabled(true);
                }
            }
        };

        // 点击获取验证码
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever text the phone field holds; whether the click can happen at all
                // depends on the enabled state set by the phone watcher and the timer.
                getCaptcha();
            }
        });

        // 点击登录
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login proceeds directly only with the box checked; showPrivacy's confirm button
                // checks the box and then calls login itself.
                if (checkboxPrivacy.isChecked()) {
                    login();  // 提交登录信息
                } else {
                    showPrivacy();  // 如果未勾选隐私条款，则弹窗提醒用户阅读并确认
                }
            }
        });

        // 监听手机号输入状态
        etPhoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only lengths are compared. For example, 11 phone characters and a 4-character
                // code enable get-code but keep login disabled, while 10 phone characters disable
                // both.
                int phoneNumLen = s.length();
                int captchaLen = etVerifyCode.getText().length();
                if ((phoneNumLen == 11) && (captchaLen == 6)) {
                    tvGetCode.setEnabled(true);
                    btnLogin.setEnabled(true);
                } else if (phoneNumLen == 11) {
                    tvGetCode.setEnabled(true);
                    btnLogin.setEnabled(false);
                } else {
                    tvGetCode.setEnabled(false);
                    btnLogin.setEnabled(false);
                }
                // Runs after the length branches so that an active countdown overrides any
                // enabling above.
                if (isCountdown) {
                    tvGetCode.setEnabled(false);  // 当处于倒计时状态则为不可点击
                }
            }
        });

        // 监听验证码输入状态
        etVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code length never affects the get-code control, so this watcher updates only
                // the login button; login requires exactly 6 code characters and 11 phone
                // characters.
                int captchaLen = s.length();
                int phoneNumLen = etPhoneNum.getText().length();
                if ((captchaLen == 6) && (phoneNumLen == 11)) {
                    btnLogin.setEnabled(true);
                } else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        // privacy_read must contain both the user_agreement and privacy_policy text. indexOf
        // returns -1 otherwise, and setSpan rejects the resulting negative start.
        String privacyRead = getString(R.string.privacy_read);
        String userAgreement = getString(R.string.user_agreement);
        String privacyPolicy = getString(R.string.privacy_policy);
        // 获取指定字符在字符串中的位置
        int uaLocation = privacyRead.indexOf(userAgreement);
        int ppLocation = privacyRead.indexOf(privacyPolicy);

        SpannableString spannable = new SpannableString(privacyRead);
        // 添加点击事件
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        }, uaLocation, uaLocation + userAgreement.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Same pattern for the policy phrase, opening PrivacyPolicyActivity.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, PrivacyPolicyActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        }, ppLocation, ppLocation + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置字体颜色
        spannable.setSpan(new ForegroundColorSpan(getResources().
                getColor(R.color.blue)), uaLocation, uaLocation + userAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.blue)), ppLocation, ppLocation + privacyPolicy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Without this, the tapped link would flash the default highlight background.
        tvPrivacy.setHighlightColor(Color.TRANSPARENT); // 设置点击后背景为透明
        // ClickableSpan.onClick fires only when the TextView has LinkMovementMethod; without it
        // the spans are drawn but do nothing on tap.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(spannable);
    }

    /**
     * 获取验证码
     */
    private void getCaptcha() {
        // 弹出加载对话框
        dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.captcha_sending));
        // The loading dialog cannot be dismissed by the user, so it stays up until one of the
        // callbacks below closes it.
        dialog.setCancelable(false);  // 点击屏幕无法退出对话框

        String phoneNumber = etPhoneNum.getText().toString(); // 获取手机号
        Call<ResponseBody> call = apiService.getCaptcha(phoneNumber);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Closed first, so the dialog goes away on every response path, including the
                // early return below.
                LoadDialogUtil.closeDialog(dialog); // 关闭加载对话框
                // Requires an HTTP success status and a body; any other status shows
                // server_request_failed instead.
                if (response.isSuccessful() && response.body() != null) {
                    String captchaSendResult = null;
                    try {
                        // string() reads the whole body and can be consumed only once; an
                        // IOException leaves the result null, which the next check turns into a
                        // send-failure alert.
                        captchaSendResult = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (captchaSendResult == null) {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.captcha_send_fail));
                        return;
                    }
                    LogUtil.d("TAG", "captchaSendResult = " + captchaSendResult);
                    // Success is detected by a substring match on the raw reply against the
                    // server's success phrase; any other text, including an unrecognised message,
                    // counts as failure.
                    if (captchaSendResult.contains("验证码发送成功！")) {
                        Toast.makeText(LoginActivity.this, R.string.captcha_send_success, Toast.LENGTH_SHORT).show();
                        // Disabling here is needed because the phone watcher re-runs only on text
                        // changes and would not notice that the countdown has started.
                        countDownTimer.start(); // 启动倒计时
                        isCountdown = true; // 设置正处于倒计时
                        tvGetCode.setEnabled(false); // 设置为不可点击
                    } else {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.captcha_send_fail));
                    }
                } else {
                    LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                LoadDialogUtil.closeDialog(dialog); // 关闭加载对话框
                // A network error or request failure reports a send failure rather than
                // server_request_failed.
                LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.captcha_send_fail));
            }
        });
    }

    /**
     * 手机登录
     */
    private void login() {
        // 弹出加载对话框
        dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.logging_in));
        dialog.setCancelable(false);  // 点击屏幕无法退出对话框

        String phoneNumber = etPhoneNum.getText().toString(); // 获取手机号
        String verifyCode = etVerifyCode.getText().toString(); // 获取验证码

        // Sends both fields exactly as typed; the watchers only guarantee lengths of 11 and 6.
        Call<ResponseBody> call = apiService.login(phoneNumber, verifyCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                LoadDialogUtil.closeDialog(dialog); // 关闭加载对话框
                if (response.isSuccessful() && response.body() != null) {
                    String loginResult = null;
                    try {
                        loginResult = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (loginResult == null) {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.login_fail));
                        return;
                    }
                    LogUtil.d("TAG", "loginResult = " + loginResult);
                    // The phrases are checked in order and the first match wins, so a reply
                    // containing the success phrase is treated as success even if it also contains
                    // an error phrase.
                    if (loginResult.contains("登录成功！")) {
                        Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                        // The number is stored under SP_PHONE_NUMBER and also returned as the
                        // phone_number extra.
                        SPUtil.put(LoginActivity.this, SP_PHONE_NUMBER, phoneNumber);
                        Intent intent = new Intent();
                        intent.putExtra("phone_number", phoneNumber);
                        // setResult must run before finish so that the caller receives RESULT_OK
                        // and the extra.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (loginResult.contains("手机号格式错误！")) {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.phone_number_format_error));
                    } else if (loginResult.contains("验证码格式错误！")) {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.captcha_format_error));
                    } else if (loginResult.contains("验证码已过期！")) {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.captcha_expired));
                    } else {
                        LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.login_fail));
                    }
                } else {
                    LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                LoadDialogUtil.closeDialog(dialog); // 关闭加载对话框
                // A network error reports login_fail, not server_request_failed.
                LoadDialogUtil.createAlertDialog(LoginActivity.this, getString(R.string.login_fail));
            }
        });
    }

    /**
     * 用户未勾选隐私条款，点击登录时弹窗提醒用户阅读并确认
     */
    private void showPrivacy() {
        // This local dialog shadows the loading-dialog field, so the field is left untouched.
        PrivacyDialog dialog = new PrivacyDialog(this);
        // These lookups return views only if PrivacyDialog's content holds these ids; a null would
        // fail at the setText and setOnClickListener calls below.
        TextView tvNote = dialog.findViewById(R.id.tv_note);
        TextView tvPrivacyTips = dialog.findViewById(R.id.tv_privacy_tips);
        TextView btnExit = dialog.findViewById(R.id.btn_exit);
        TextView btnEnter = dialog.findViewById(R.id.btn_enter);
        dialog.show();
        tvNote.setText(R.string.agreement_confirm);
        String privacyTips = getResources().getString(R.string.agreement_confirm_tips);
        String userAgreement = getResources().getString(R.string.user_agreement);
        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        // 获取指定字符在字符串中的位置
        int uaLocation = privacyTips.indexOf(userAgreement);
        // Same rule as in onCreate: agreement_confirm_tips must contain both phrases, or setSpan
        // rejects the -1 start.
        int ppLocation = privacyTips.indexOf(privacyPolicy);
        SpannableString spannable = new SpannableString(privacyTips);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, UserAgreementActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        }, uaLocation, uaLocation + userAgreement.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, PrivacyPolicyActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        }, ppLocation, ppLocation + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置字体颜色
        spannable.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.blue)), uaLocation, uaLocation + userAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.blue)), ppLocation, ppLocation + privacyPolicy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvPrivacyTips.setHighlightColor(Color.TRANSPARENT); // 设置点击后背景为透明
        tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyTips.setText(spannable);

        // Sets the dialog width to 80 percent of the screen width, truncated to int; for example,
        // a 1080 px wide screen gives 864 px.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (DisplayUtil.getScreenWidthAndHeight(this).x * 0.8); // 宽度0.8屏幕占比

        dialog.getWindow().setAttributes(lp);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the box stays unchecked, so the next login click shows this
                // dialog again.
                dialog.dismiss();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box makes later login clicks skip this dialog; login is then called
                // directly, without a second tap.
                dialog.dismiss();
                checkboxPrivacy.setChecked(true);
                login();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen; true is returned for every item, so all
        // menu selections are consumed here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Stops the countdown so onTick and onFinish cannot update the views of a destroyed
            // activity.
            countDownTimer.cancel();
        }
    }
}
