/*
 * Finds installed extension activities and tells broadcast receivers that data changed.
 * findExtensions runs on the shared singleton and reads the Context from its contextRef field, so
 * that field must be set first; it turns the metadata of each activity answering the
 * BIND_EXTENSION action into an AppItem. sendDataUpdated is static and only needs the caller's
 * Context.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model.AppItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExtensionHelper {

    //Singleton
    private static volatile ExtensionHelper instance;

    private ExtensionHelper() {

    }

    /**
     * Double-checked locking. The volatile field lets the first check, made without the lock, see
     * a fully built instance. The second check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static ExtensionHelper getInstance() {
        if (instance == null) {
            synchronized (ExtensionHelper.class) {
                if (instance == null) {
                    instance = new ExtensionHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Held weakly so the helper does not keep a Context alive. findExtensions calls get() without
     * a null check, so this must be set, and its Context still reachable, before that call.
     */
    public WeakReference<Context> contextRef;

    public static void sendDataUpdated(Context context, ReasonType reason, String extensionId) {
        Intent resultIntent = new Intent("com.eldebex.smsparser.api.action.DATA_UPDATED");

        // The reason and id extras are added only when given, so a receiver may get either one,
        // both or neither.
        if (reason != null) {resultIntent.putExtra("com.eldebex.smsparser.api.extra.reason", reason.getValue());}
        if (extensionId != null) {resultIntent.putExtra("com.eldebex.smsparser.api.extra.id", extensionId);}

        // From API 26 (Android 8.0), implicit broadcasts are not delivered to most
        // manifest-declared receivers. So each receiver found for the action gets its own copy,
        // addressed to its package and class. Below 26, one implicit broadcast is sent instead.
        if (Build.VERSION.SDK_INT >= 26) {
            //API 26-tol minden fogadonak kulon explicit intentet kuld
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(resultIntent, 0);

            for (ResolveInfo receiver : receivers) {
                // The copy keeps the action and extras, and only its target component differs per
                // receiver.
                Intent explicit = new Intent(resultIntent);
                ComponentName componentName = new ComponentName(receiver.activityInfo.applicationInfo.packageName, receiver.activityInfo.name);

                explicit.setComponent(componentName);
                context.sendBroadcast(explicit);
            }
        } else {
            context.sendBroadcast(resultIntent);
        }
    }

    public final ArrayList<AppItem> findExtensions() {
        ArrayList<AppItem> found = new ArrayList<>();
        PackageManager pacMan = contextRef.get().getPackageManager();
        Intent i = new Intent("com.eldebex.smsparser.api.action.BIND_EXTENSION");
        // GET_META_DATA is needed, or activity.metaData would not be filled in and every entry
        // would be skipped.
        List<ResolveInfo> list = pacMan.queryIntentActivities(i, PackageManager.GET_META_DATA | PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info : list) {
            try {
                ActivityInfo activity = info.activityInfo;
                String packageName = activity.applicationInfo.packageName;

                // metaData is null when an activity declares none. The exception thrown by the
                // next line is caught below, so that activity is skipped and the scan goes on.
                Bundle bundle = activity.metaData;
                String chartName = bundle.getString("extensionTitle", null);
                String description = bundle.getString("extensionDescription", null);
                Drawable icon = activity.loadIcon(pacMan);
                // The icon is already loaded at this point, but an activity lacking either the
                // title or the description string is still left out.
                if (chartName == null || description == null) {continue;}

                found.add(new AppItem(chartName, packageName, activity.name, description, icon));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return found;
    }
}
