package com.velleno.szw.util;

import android.content.Context;

/**
 * The app's language: the choice LanguageActivity stored (preferences "P2PViewCam", key
 * "local_language"), or else the locale's country. Unknown countries count as English, as in
 * LanguageActivity.
 */
public class LanguageTypeUtils {

	public enum LanguageType {
		SIMPLIFIED_CHINESE("CN"), TRADITIONAL_CHINESE("TW"), ENGLISH_K("UK");

		private final String code;

		LanguageType(String code) {
			this.code = code;
		}
	}

	public static LanguageType initLanguageActivity(Context context) {
		String code = context.getSharedPreferences("P2PViewCam", Context.MODE_PRIVATE)
				.getString("local_language", null);
		if (code == null) {
			code = context.getResources().getConfiguration().locale.getCountry();
		}
		for (LanguageType type : LanguageType.values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return LanguageType.ENGLISH_K;
	}
}
