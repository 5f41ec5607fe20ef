/*
 * Sets the app's locale from a language string. getLocaleByLanguage maps the two LanguageType
 * values to fixed locales and treats any other string as a language tag. changeAppLanguage applies
 * the result in place to the current Resources. attachBaseContext instead returns a new context
 * carrying the locale on API 24 and later, and the given context unchanged below that.
 */
package com.zalrobex.cattleprinter.util.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.zalrobex.cattleprinter.util.LogUtil;

import java.util.Locale;

/**
 * 语言工具类
 */
public class LanguageUtil {

    private static final String TAG = "LanguageUtil";

	/**
	 * 切换应用语言
	 */
    public static void changeAppLanguage(Context context, String language) {
    	// Null or empty input leaves the configuration alone, which also keeps getLocaleByLanguage
    	// from throwing on null.
    	if (TextUtils.isEmpty(language)) {
    		return;
    	}
    	Resources resources = context.getResources();
    	Configuration configuration = resources.getConfiguration();
		configuration.setLocale(getLocaleByLanguage(language));
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

	/**
	 * 根据语言类型获取设置的locale对象
	 * @param language LanguageType的值
	 */
	public static Locale getLocaleByLanguage(String language) {
		Locale locale = Locale.ENGLISH;
		if (language.equals(LanguageType.CHINESE_CN.getLanguage())) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (language.equals(LanguageType.ENGLISH.getLanguage())) {
			locale = Locale.ENGLISH;
		} else {
			// Any other string is parsed as a language tag; for example, "ko-KR" gives Korean
			// (South Korea).
			locale = Locale.forLanguageTag(language);
		}
		LogUtil.d(TAG, "getLocaleByLanguage: " + locale.getDisplayName());
		return locale;
	}

    public static Context attachBaseContext(Context context, String language) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return updateResources(context, language);
		} else {
			return context;
		}
	}

	private static Context updateResources(Context context, String language) {
		Resources resources = context.getResources();
		Locale locale = getLocaleByLanguage(language);
		// A copy of the configuration is changed so the shared Resources keep their own settings.
		// Setting the locale list as well makes the new context resolve resources from that single
		// locale.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);

		configuration.setLocales(new LocaleList(locale));

		return context.createConfigurationContext(configuration);
	}
}
