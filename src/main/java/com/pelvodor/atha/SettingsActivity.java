package com.pelvodor.atha;

import android.os.Bundle;

/**
 * Hosts the app's preferences screen under its toolbar.
 */
public class SettingsActivity extends AndromoActivity {
	@Override
	protected void setContentView() {
		setContentView(R.layout.settings_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.settings_title);
		// After a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new AndromoPreferencesFragment())
					.commit();
		}
	}
}
