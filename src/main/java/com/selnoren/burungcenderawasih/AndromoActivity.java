package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), the toolbar (id
 * toolbar) becomes the action bar when isToolbarEnabled(), and the options menu offers About.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass has built its views by now; -1 leaves the dimmed colour to the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
		if (toolbar != null) {
			toolbar.setTitle(titleRes);
		}
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected void onToolbarSwatchReady(int vibrantColor, int dimmedVibrantColor) {
	}

	/** Adds the shared items (About) after the screen's own, which clearFirst drops. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean clearFirst) {
		if (clearFirst) {
			menu.clear();
		}
		inflater.inflate(R.menu.andromo_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	static class ThemeHelper {
		/** Whether the app theme's name holds the given name, ignoring case. */
		boolean matchesTheme(Context context, String name) {
			int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}
}
