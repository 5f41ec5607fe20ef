/*
 * Wraps one private SharedPreferences file in a lazily created singleton. It stores strings
 * through a shared editor and reads them back with a default chosen from the system locale. The
 * first context passed to getInstance opens the file, and later calls reuse it whatever context
 * they pass.
 */
package com.zalrobex.cattleprinter.util.language;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrobex.cattleprinter.util.LogUtil;

import java.util.Locale;

public class SpUtil {
	public static final String TAG = "SpUtil";
	public static final String LANGUAGE = "language";
	private static SpUtil spUtil = null;
	private static final String SP_NAME = "poemTripSpref";
	private static SharedPreferences hmSpref;
	private static SharedPreferences.Editor editor;

	private SpUtil(Context context) {
		SpUtil.hmSpref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = hmSpref.edit();
	}

	public static SpUtil getInstance(Context context) {
		if (spUtil == null) {
			synchronized (SpUtil.class) {
				if (spUtil == null) {
					spUtil = new SpUtil(context);
				}
			}
		}
		return spUtil;
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		// commit writes synchronously and blocks the caller until the value is saved.
		editor.commit();
	}

	public String getString(String key) {
		// 获取中文系统： zh，zh-Hans-CN, zh-CN
		// 获取英文系统： en-US, en,  en-GB
		// 获取韩文系统： ko-KR，等
		// 把同时支持简体和繁体的系统也定义为中文系统，如：zh-CN, zh-SG, zh-Hans-CN
		String curLanguageTag = Locale.getDefault().toLanguageTag();
		LogUtil.d(TAG, "curLanguageTag = " + curLanguageTag);
		// 如果当前系统语言是中文，默认使用中文
		if (curLanguageTag.equals("zh") ||
				(curLanguageTag.startsWith("zh") && curLanguageTag.contains("Hans")) ||
				(curLanguageTag.startsWith("zh") && curLanguageTag.contains("CN") && !curLanguageTag.contains("Hant")) ||
				(curLanguageTag.startsWith("zh") && curLanguageTag.contains("SG"))) {
			return hmSpref.getString(key, LanguageType.CHINESE_CN.getLanguage());
		} else if (curLanguageTag.startsWith("en")) { // 如果当前系统语言是英文，默认使用英文
			return hmSpref.getString(key, LanguageType.ENGLISH.getLanguage());
		} else { // 如果当前语言是其他，则使用英文
			return hmSpref.getString(key, LanguageType.ENGLISH.getLanguage());
		}
	}
}
