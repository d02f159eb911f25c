package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under its shrunk method names: each call is handed
 * on to the platform android.app.ActionBar.
 */
public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** show() */
	public void a() {
		actionBar.show();
	}

	/** getDisplayOptions() */
	public int b() {
		return actionBar.getDisplayOptions();
	}

	/** setDisplayHomeAsUpEnabled(boolean) */
	public void a(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setDisplayShowTitleEnabled(boolean) */
	public void b(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/** setDisplayShowHomeEnabled(boolean) */
	public void c(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	/** setTitle(CharSequence) */
	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}
}
