package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: the platform PreferenceFragment,
 * calling the shrunk onCreatePreferences hook a() when it is created.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}
}
