package com.welleBex;

import android.content.Context;

/**
 * The application's theme and name, from its manifest entry.
 */
public class AppTheme {

	/**
	 * The theme resource id of the application element (0 when it has none).
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The application label. The theme id does not change it.
	 */
	public static String getAppName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
