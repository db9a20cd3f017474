package com.welleBex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	/**
	 * The resource a theme attribute points at, such as the style of R.attr.toolbar_theme, or 0
	 * when the theme does not set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The text colours of a style: index 0 is android:textColorPrimary, 1 is
	 * android:textColorSecondary (the attribute ids are in ascending order, as the lookup needs).
	 */
	public static TypedArray obtainStyle(Context context, int styleRes) {
		return context.obtainStyledAttributes(styleRes, new int[] {
				android.R.attr.textColorPrimary,
				android.R.attr.textColorSecondary
		});
	}

	/**
	 * The primary text colour of a style from obtainStyle, black when the style has none.
	 */
	public static int getTextColor(TypedArray style) {
		return style.getColor(0, Color.BLACK);
	}

	/**
	 * The secondary text colour of a style from obtainStyle, or the fallback.
	 */
	public static int getSecondaryTextColor(TypedArray style, int fallback) {
		return style.getColor(1, fallback);
	}

	/**
	 * The colour a theme attribute holds, such as R.attr.colorPrimary, or 0 when it is not set.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
