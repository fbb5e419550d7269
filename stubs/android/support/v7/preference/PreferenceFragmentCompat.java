// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat
// (outside code), built on the framework android.preference.PreferenceFragment; its hook
// onCreatePreferences is the one AndromoPreferencesFragment overrides.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreatePreferences(savedInstanceState, null);
	}

	/**
	 * Called while the fragment is created, for the subclass to add its preferences.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
