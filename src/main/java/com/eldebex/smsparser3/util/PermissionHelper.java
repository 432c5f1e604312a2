/*
 * Wraps runtime permission checks and requests around the singleton's weak context. Below API 23
 * permissions are granted at install, so isGranted reports every permission as held there.
 * checkPermission adds a toast when the permission is missing. The requestPermission overloads ask
 * the system through an Activity or a support Fragment. Every request uses
 * RequestCode.REQUEST_PERMISSIONS, so results reach the matching onRequestPermissionsResult.
 */
package com.eldebex.smsparser3.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.RequestCode;

import java.lang.ref.WeakReference;

public class PermissionHelper {
    private static volatile PermissionHelper instance;
    /**
     * Must be assigned before any check on API 23+; a cleared reference passes a null context to
     * checkSelfPermission.
     */
    public WeakReference<Context> context;

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) {
                    instance = new PermissionHelper();
                }
            }
        }

        return instance;
    }

    public static void requestAllPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{"android.permission.RECEIVE_SMS", "android.permission.SEND_SMS", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "com.android.alarm.permission.SET_ALARM", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.CALL_PHONE", "android.permission.WAKE_LOCK", "android.permission.READ_PHONE_STATE"};
            // The request is asynchronous; grants arrive later in the activity's result callback.
            activity.requestPermissions(permissions, RequestCode.REQUEST_PERMISSIONS.code);
        }

    }

    private boolean isGranted(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            // 0 is the value of PERMISSION_GRANTED.
            return android.support.v4.content.ContextCompat.checkSelfPermission((Context) this.context.get(), permission) == 0;
        } else {
            return true;
        }
    }

    public final boolean checkPermission(String permission, int errorMessage) {
        boolean granted = this.isGranted(permission);
        if (!granted) {
            ToastNotifier notifier = ToastNotifier.getInstance();
            // The toast shows the caller's message followed by the generic advice to change
            // permissions.
            String message = notifier.getContext().getResources().getText(errorMessage) + " " + notifier.getContext().getResources().getText(R.string.message_change_permissions);
            notifier.showToast(message);
        }

        return granted;
    }

    /**
     * Returns the state at call time. When false, a request is sent and the caller must wait for
     * the result callback; when true, no request is made.
     */
    public final boolean requestPermission(String permission, Activity activity) {
        boolean granted = this.isGranted(permission);
        if (!granted && Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(new String[]{permission}, RequestCode.REQUEST_PERMISSIONS.code);
        }

        return granted;
    }

    public final boolean requestPermission(String permission, android.support.v4.app.Fragment fragment) {
        boolean granted = this.isGranted(permission);
        if (!granted && Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(new String[]{permission}, RequestCode.REQUEST_PERMISSIONS.code);
        }

        return granted;
    }
}
