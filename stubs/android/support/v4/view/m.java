package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat (shrunk name m): a menu item's action view. */
public class m {
	/** setActionView(item, layoutRes) */
	public static MenuItem b(MenuItem item, int layoutRes) {
		return item.setActionView(layoutRes);
	}

	/** setActionView(item, view) */
	public static MenuItem a(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
