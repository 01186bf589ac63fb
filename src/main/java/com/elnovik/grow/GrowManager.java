/*
 * Builds the list of growth cards to show and drops any the user dismissed this session or whose
 * own canBeShown rule rejects. A persisted session counter is bumped by incSessionCount, which
 * also clears the in-memory dismissal set, so a dismissed card can come back in the next session.
 */
package com.elnovik.grow;

import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GrowManager {

    public static final int GROW_ITEM_FREQUENCY = 5;

    /**
     * Keyed by card class, so dismissing one card hides every instance of that class. Only the
     * presence of the key is checked, and the stored value is always true.
     */
    private static Map<Class<?>, Boolean> removedItems = new HashMap<>();

    public static void incSessionCount() {
        int sessionCount = SharedPreference.readInteger("session_count", 0);
        sessionCount++;
        SharedPreference.writeInteger("session_count", sessionCount);
        //clear list
        removedItems.clear();
    }

    public static int getSessionCount() {
        return SharedPreference.readInteger("session_count", 0);
    }

    /**
     * Fresh instances are created on each call in a fixed order, GPlus then RateUs, and then
     * filtered through canAddItem.
     */
    public static List<GrowItem> getGrowItems() {
        List<GrowItem> items = new ArrayList<>();
        GrowItem growItem = new GPlusItem();
        items.add(growItem);
        growItem = new RateUsItem();
        items.add(growItem);

        //Remove those that shouldn't show
        for (Iterator<GrowItem> iterator = items.iterator(); iterator.hasNext(); ) {
            GrowItem item = iterator.next();
            if (!canAddItem(item)) {
                iterator.remove();
            }
        }
        return items;
    }

    public static boolean canAddItem(GrowItem item) {
        return item != null
                && !isItemRemoved(item.getClass())
                && item.canBeShown();
    }

    public static void removeItem(Class clz) {
        if (removedItems.get(clz) == null) {
            removedItems.put(clz, true);
        }
    }

    private static boolean isItemRemoved(Class clz) {
        return removedItems.containsKey(clz);
    }
}
