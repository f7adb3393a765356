/*
 * Uses the package manager to find launchable apps and to look up an installed package's icon and
 * label. The list method needs an instance holding a context, while the two lookups are static and
 * take the context as an argument. Both lookups turn an unknown package into a fallback value
 * (null or an empty string) instead of throwing.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the apps that have a launcher entry, and the icon and name of an installed package.
 */
public class AppsManager {
    private final Context context;

    public AppsManager(Context context) {
        this.context = context;
    }

    /**
     * Package names of the launchable apps, each once, in the order the package manager lists them.
     */
    public List<String> getPackageNames() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN plus LAUNCHER query returns one ResolveInfo per launcher activity, so an app with
        // several launcher entries appears several times here.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // contains is a linear scan, so the duplicate removal is quadratic in the number of
            // entries. In return, it keeps the first-seen order.
            if (!packageNames.contains(packageName)) {
                packageNames.add(packageName);
            }
        }
        return packageNames;
    }

    /**
     * null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Only NameNotFoundException is caught; any other failure from the package manager is
            // passed on to the caller.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * "" when the package is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // The label is read from the application info, not from a launcher activity, so it is
            // the app's name and not an activity's title.
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
