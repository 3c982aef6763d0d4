package com.bralavia.nianlun.utils;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities, so one screen can close others.
 */
public class ActivityStackManager {

    private static final ActivityStackManager instance = new ActivityStackManager();

    private final List<Activity> activities = new ArrayList<>();

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity of the given class. Called off the main thread, the finishing
     * is posted to it.
     */
    public void finishActivity(Class<?> clz) {
        // Matches are copied under the lock, so finishing runs without holding it and without
        // walking the live list.
        final List<Activity> found = new ArrayList<>();
        synchronized (this) {
            for (Activity activity : activities) {
                // Only the exact class matches; subclasses are not finished.
                if (activity.getClass().equals(clz)) {
                    found.add(activity);
                }
            }
        }
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                for (Activity activity : found) {
                    activity.finish();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finish.run();
        } else {
            // Activity.finish must run on the main thread.
            UIUtils.post(finish);
        }
    }
}
