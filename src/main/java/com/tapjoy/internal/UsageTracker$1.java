/*
 * Observer that, whenever the observed config changes, copies two usage-tracking settings into
 * UsageTrackingHelper: the on/off flag and an exclusion list read from the config's sources.
 */
package com.tapjoy.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

final class UsageTracker$1 implements Observer {
    final UsageTracker tracker;

    UsageTracker$1(UsageTracker usageTracker) {
        this.tracker = usageTracker;
    }

    @Override // java.util.Observer
    public final void update(Observable observable, Object obj) {
        UsageTracker usageTracker = this.tracker;
        // A missing key yields false, so tracking stays off unless some config enables it.
        UsageTrackingHelper.setEnabled(usageTracker.config.getBoolean("usage_tracking_enabled", false));
        Collection collection = null;
        // The first source holding a list for the key wins
        Iterator it = usageTracker.config.sources.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object value = ((ConfigStore$Source) it.next()).get("usage_tracking_exclude");
            // A value that is not a List is skipped, and the search moves on to the next source;
            // if no source holds one, the helper receives null.
            if (value != null && List.class.isInstance(value)) {
                collection = List.class.cast(value);
                break;
            }
        }
        UsageTrackingHelper.setExcludedList(collection);
    }
}
