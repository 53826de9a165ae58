/*
 * Keeps a shared static list of registered activities and forwards one call to each, so menus and
 * controls can be refreshed, enabled or disabled on every registered screen at once.
 */
package com.talnolix.bu01.activity;

import java.util.ArrayList;
import java.util.List;

class ActivityRegistry {
    private static List<BUBaseActivity> activities = new ArrayList<>();

    static void refreshOptionsMenus() {
        for (BUBaseActivity act : activities) {
            act.invalidateOptionsMenu();
        }
    }

    static void register(BUBaseActivity activity) {
        activities.add(activity);
    }

    static void resumeAll() {
        for (BUBaseActivity activity : activities) {
            activity.enableControls();
        }
    }

    static void unregister(BUBaseActivity activity) {
        // Removes only the first matching entry, so an activity registered twice stays once.
        activities.remove(activity);
    }

    static void pauseAll() {
        for (BUBaseActivity activity : activities) {
            activity.disableControls();
        }
    }
}
