package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute gives in the context's theme, 0 when it gives none. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** The style a theme attribute points to, 0 when it points to none. */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	static Resources.Theme resolveTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour, white when it sets none. */
	static int themeColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The colour dimmed by the theme's disabled alpha. */
	static int tintColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}
}
