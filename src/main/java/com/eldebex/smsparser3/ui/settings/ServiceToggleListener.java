/*
 * Stateless listener for the hide-icon preference, shared through INSTANCE; each change goes to
 * SettingsFragment.onHideNotificationIconChanged, which returns true so the new value is kept.
 */
package com.eldebex.smsparser3.ui.settings;

import android.preference.Preference;

final class ServiceToggleListener implements Preference.OnPreferenceChangeListener {
    static final Preference.OnPreferenceChangeListener INSTANCE = new ServiceToggleListener();

    private ServiceToggleListener() {
    }

    @Override
    public final boolean onPreferenceChange(final Preference p, final Object newValue) {
        return SettingsFragment.onHideNotificationIconChanged(newValue);
    }
}
