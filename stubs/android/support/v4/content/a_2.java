package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's ContextCompat (shrunk name a_2): the platform permission check. */
public class a_2 {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
