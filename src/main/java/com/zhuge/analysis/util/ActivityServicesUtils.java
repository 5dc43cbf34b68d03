package com.zhuge.analysis.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityServicesUtils {

    private final ActivityManager mActivityManager;

    public ActivityServicesUtils(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The process name of the running app process that is in the foreground, or null when none is.
     */
    public String getForegroundPackage() {
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        // A null list is answered like an empty one.
        if (null == processes) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first foreground entry in list order wins, and it need not be this app's
            // process.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return process.processName;
            }
        }
        return null;
    }
}
