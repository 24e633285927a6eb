package com.mivorio.dev897117.app1034306;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Sets up the settings screen. The app defines no preferences, so the screen starts empty.
 */
final class PreferenceSetup {

    private PreferenceSetup() {
    }

    static void apply(PreferenceFragmentCompat fragment) {
        fragment.setPreferenceScreen(fragment.getPreferenceManager().createPreferenceScreen(fragment.getContext()));
    }
}
