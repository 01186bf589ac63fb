package com.elnovik.utilities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static helpers over view hierarchies.
 */
public class ViewUtils {

    /**
     * The first view of the type, depth first, the given view itself included; null when there is
     * none.
     */
    public static <T> T firstChildOfType(View view, Class<T> type) {
        // Checked before descending, so a matching group is returned ahead of its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in index order. A match deep in an earlier child wins over
                // later siblings.
                T found = firstChildOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the action on every descendant of the group.
     */
    public static void foreachChild(ViewGroup group, Action action) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Each parent is acted on before its children. The group passed in is not itself
            // included.
            action.act(child);
            if (child instanceof ViewGroup) {
                foreachChild((ViewGroup) child, action);
            }
        }
    }

    /**
     * The bounds of the view in screen coordinates.
     */
    public static Rect getViewRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Size is the laid-out width and height, so before layout this is a 0 by 0 rect.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
