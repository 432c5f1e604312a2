/*
 * Listener for the show-notification preference: it ignores the preference passed in and forwards
 * the new value, together with the preference given at construction, to
 * SettingsFragment.onShowNotificationChanged.
 */
package com.eldebex.smsparser3.ui.settings;

import android.preference.Preference;

final class EnabledToggleListener implements Preference.OnPreferenceChangeListener {

    private final Preference preference;

    EnabledToggleListener(final Preference preference) {
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(final Preference p, final Object newValue) {
        return SettingsFragment.onShowNotificationChanged(preference, newValue);
    }
}
