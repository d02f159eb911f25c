/*
 * Concrete here, unlike the support library's abstract ActionBar, and made only around a platform
 * bar.
 */
package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar: each call is handed on to the platform
 * android.app.ActionBar.
 */
public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void show() {
		actionBar.show();
	}

	public int getDisplayOptions() {
		return actionBar.getDisplayOptions();
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}
}
