/*
 * Preference fragment that leaves building its screen to PreferenceSetup.apply, ignoring the saved
 * state and the root key.
 */
package com.mivorio.dev897117.app1034306;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceSetup.apply( this );
    }
}
