/*
 * Preference fragment whose overridden a() hook does nothing.
 */
package com.selnoren.burungcenderawasih;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
	}
}
