/*
 * Stand-in for Android-Image-Cropper's CropImage helpers (com.theartofdev.edmodo.cropper), which
 * no registry here serves: only the members the app calls.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public final class CropImage {
    private CropImage() {
    }

    /** Whether the app's manifest asks for the permission. */
    public static boolean hasPermissionInManifest(Context context, String permissionName) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (permission.equals(permissionName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One intent per activity that handles the action for images (GET_CONTENT, PICK...), each
     * aimed at that activity.
     */
    public static List<Intent> getGalleryIntents(PackageManager packageManager, String action) {
        List<Intent> intents = new ArrayList<>();
        Intent galleryIntent = new Intent(action);
        galleryIntent.setType("image/*");
        for (ResolveInfo info : packageManager.queryIntentActivities(galleryIntent, 0)) {
            Intent intent = new Intent(galleryIntent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setPackage(info.activityInfo.packageName);
            intents.add(intent);
        }
        return intents;
    }
}
