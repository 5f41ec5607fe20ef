package com.zalrobex.cattleprinter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrobex.cattleprinter.ui.base.CattleApplication;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 文件名：RetrofitUtil
 * 功能：访问服务器（验证码登录、Office文件转PDF、固件下载）
 */
public class RetrofitUtil {

    /**
     * Shared preference key holding the server base URL, e.g. http://127.0.0.1:8080/.
     */
    public static final String SP_SERVER_URL = "sp_server_url";

    /**
     * 默认服务器地址（与视频介绍页面同一主机）
     */
    public static final String DEFAULT_SERVER_URL = "https://www.printer-vendor.example/";

    /**
     * 服务器接口
     */
    public interface ApiInterface {

        // 获取短信验证码，成功时返回文本含"验证码发送成功！"
        @GET("xprinter/captcha")
        Call<ResponseBody> getCaptcha(@Query("phone") String phone);

        // 手机号+验证码登录，成功时返回文本含"登录成功！"
        @FormUrlEncoded
        @POST("xprinter/login")
        Call<ResponseBody> login(@Field("phone") String phone, @Field("code") String code);

        // 上传Office文件（表单字段fileupload，文件名<number>.<ext>），服务器转换为xprinter/pdf/<number>.pdf
        @Multipart
        @POST("xprinter/upload")
        Call<ResponseBody> uploadOfficeFile(@Part MultipartBody.Part file);

        // 下载PDF文件，path为相对服务器地址的路径
        @GET
        Call<ResponseBody> downloadPdfFile(@Url String path);

        // 获取最新固件文件名
        @GET("xprinter/firmware/name")
        Call<ResponseBody> downloadFwName();

        // 下载最新固件文件
        @GET("xprinter/firmware/file")
        Call<ResponseBody> downloadFw();
    }

    /**
     * 获取服务器接口，每次按当前设置的服务器地址创建
     */
    public static ApiInterface getApiService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getServerUrl())
                // 回调在主线程执行（界面在回调中直接更新）
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(ApiInterface.class);
    }

    private static String getServerUrl() {
        String url = null;
        Context context = CattleApplication.getContext();
        if (context != null) {
            url = (String) SPUtil.get(context, SP_SERVER_URL, DEFAULT_SERVER_URL);
        }
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_SERVER_URL;
        }
        // Retrofit要求地址以"/"结尾
        return url.endsWith("/") ? url : url + "/";
    }
}
