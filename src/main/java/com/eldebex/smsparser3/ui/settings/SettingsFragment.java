/*
 * Shows the preference screen from R.xml.preferences and keeps the notification service in step
 * with it. onCreateView removes the groups and entries that do not apply to the running Android
 * version, then attaches the two listeners. A change to show-notification enables or disables the
 * hide-icon entry. That change, like a change to hide-icon, queues a call to updateForegroundState
 * on the service through ServiceConnector.
 */
package com.eldebex.smsparser3.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldebex.smsparser3.DebugFlags;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.util.ServiceConnector;

public final class SettingsFragment extends PreferenceFragment {

    /**
     * The new value is not yet stored when this runs, so it is passed on directly while the other
     * flag is read from Settings2; returning true lets the preference save it. For example,
     * switching notifications off disables the hide-icon entry and queues
     * updateForegroundState(false, current hide-icon setting).
     */
    static final boolean onShowNotificationChanged(final Preference hiddenPreference, final Object newValue) {

        if ((Boolean) newValue) {
            hiddenPreference.setEnabled(true);
        } else {
            hiddenPreference.setEnabled(false);
        }

        ServiceConnector.getInstance().enqueue(s -> s.updateForegroundState((Boolean) newValue, Settings2.getInstance().isHideNotificationIcon()));

        return true;
    }

    /**
     * Mirrors the method above: the hide-icon value comes from newValue and show-notification from
     * Settings2.
     */
    static final boolean onHideNotificationIconChanged(final Object newValue) {
        ServiceConnector.getInstance().enqueue(s -> s.updateForegroundState(Settings2.getInstance().isShowNotification(), (Boolean) newValue));
        return true;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout result = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        final Preference showNotifyPreference = findPreference(getResources().getString(R.string.pref_show_notification_key));
        final Preference hideIconPreference = findPreference(getResources().getString(R.string.pref_hide_notification_icon_key));

        // From Android O the whole notification group is removed; below Jelly Bean only the
        // hide-icon entry is taken out of it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getPreferenceScreen().removePreference(findPreference(getResources().getString(R.string.pref_group_notification_key)));
        } else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ((PreferenceCategory) findPreference(getResources().getString(R.string.pref_group_notification_key))).removePreference(hideIconPreference);
            }
        }

        // The USSD group stays only on Android O and later when DebugFlags.flag is set; on older
        // versions it is always removed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!DebugFlags.flag) {
                getPreferenceScreen().removePreference(findPreference(getResources().getString(R.string.pref_group_ussd_key)));
            }
        } else {
            getPreferenceScreen().removePreference(findPreference(getResources().getString(R.string.pref_group_ussd_key)));
        }

        // The show-notification listener gets the hide-icon preference so it can enable or disable
        // that entry.
        showNotifyPreference.setOnPreferenceChangeListener(new EnabledToggleListener(hideIconPreference));
        hideIconPreference.setOnPreferenceChangeListener(ServiceToggleListener.INSTANCE);

        return result;
    }
}
