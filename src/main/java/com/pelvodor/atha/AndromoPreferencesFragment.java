/*
 * Preferences screen fragment whose onCreatePreferences adds no preferences, so the screen it
 * shows stays empty.
 */
package com.pelvodor.atha;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences screen of the app.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
