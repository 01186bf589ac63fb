// Stand-in for Google App Indexing (Play Services): Action, a user action on app content.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * A user action on a piece of app content: its schema.org type, name and app URL.
 */
public class Action {
    private final String type;
    private final String name;
    private final Uri url;

    private Action(String type, String name, Uri url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public static Action newAction(String type, String name, Uri url) {
        return new Action(type, name, url);
    }
}
