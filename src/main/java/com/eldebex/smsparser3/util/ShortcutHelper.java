/*
 * ShortcutHelper handles app shortcuts. On API 25 and above, building it disables the shortcut
 * activity component, and it can check whether a shortcut id is pinned.
 */
package com.eldebex.smsparser3.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.Iterator;

import com.eldebex.smsparser3.activities.ShortcutActivity;

public final class ShortcutHelper {
    public Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= 25) {
            PackageManager packageManager = this.context.getPackageManager();
            // 2 is COMPONENT_ENABLED_STATE_DISABLED and 1 is DONT_KILL_APP, so the activity is
            // turned off without stopping the running app.
            packageManager.setComponentEnabledSetting(new ComponentName(this.context, ShortcutActivity.class), 2, 1);
        }
    }

    /**
     * Returns false below API 25, when nothing is pinned, or when no pinned shortcut's id equals
     * the given id.
     */
    public final boolean isShortcutPinned(String id) {
        boolean pinned = false;
        if (Build.VERSION.SDK_INT >= 25) {
            Iterator<ShortcutInfo> iterator = this.context.getSystemService(ShortcutManager.class).getPinnedShortcuts().iterator();
            // stops at the first pinned shortcut with a matching id
            while (iterator.hasNext() && !(pinned = iterator.next().getId().equals(id))) {
            }
        }
        return pinned;
    }
}
