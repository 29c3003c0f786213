/*
 * Reports whether a process with the given name is in the foreground, by scanning the running app
 * processes that ActivityManager returns.
 */
package com.valdetec.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityUtil {

    public static boolean isPackageRunningInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // get the info from the currently running processes
        List<ActivityManager.RunningAppProcessInfo> taskInfo = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : taskInfo) {

            // The match is on process name, which by default equals the app's package name.
            if (packageName.equals(process.processName)) {
                // Lower importance values mean more important, so <= IMPORTANCE_FOREGROUND accepts
                // the foreground level and any level ranked above it.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }

        return false;
    }
}
