package com.dorrara.android.language;

/**
 * The SDK's texts in the locale it was given: TWString's for zh_TW and zh_HK, CNString's for
 * zh_CN, and the English key itself for any other locale.
 */
public class MText {
	private static String sLocale = "";

	public static void setLocaleStr(String locale) {
		sLocale = (locale != null) ? locale : "";
	}

	public static String getText(String key) {
		if (sLocale.equals("zh_TW") || sLocale.equals("zh_HK")) {
			return TWString.getValue(key);
		}
		if (sLocale.equals("zh_CN")) {
			return CNString.getValue(key);
		}
		return key;
	}
}
