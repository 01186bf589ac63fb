/*
 * Builds and launches a plain-text share chooser for either the app itself or a single item.
 * Message text comes from format strings in the app config, with placeholders filled by the app
 * name, the item title, the landing page or the item's URI, and a simple fallback when a format is
 * empty or filling it throws. getIntent queries every activity that accepts text/plain and makes
 * one explicit intent per package, so the Twitter package can get its own text. It moves a fixed
 * set of packages to the front and wraps the intents in a chooser. Item sharing needs the
 * four-argument constructor; the context-only one suits app sharing.
 */
package com.elnovik.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public final class ShareLogic {

    private Context context;
    private String uri;
    private String title;
    /**
     * Zero means no item, so getIntent then skips the server calls; this is what the context-only
     * constructor leaves.
     */
    private long itemId;
    private ElnovikConfig config;

    public ShareLogic(Context context, String uri, String title, long itemId) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemId;
        config = ElnoVikApplication.getinstance().config;
    }
    public ShareLogic(Context context) {
        this.context = context;
        config = ElnoVikApplication.getinstance().config;
    }

    private String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    /**
     * Appends a blank line and the landing page to the configured text; unlike the other builders
     * it has no placeholder and no fallback.
     */
    private String getTwitterShareAppMessage() {
        String format = config.getAppConfig().getTwitterAppShareMessageFormat();
        return format + "\n \n " + CommonUtilities.getLandingPage(context);
    }

    /**
     * Substitutes the landing page for every {appURL} in the email format; an empty format or a
     * thrown exception leaves just the landing page text.
     */
    private String getAppShareMessage() {
        String format = config.getAppConfig().getEmailAppShareMessageFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("{appURL}", CommonUtilities.getLandingPage(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CommonUtilities.getLandingPage(context).toString();
    }

    /**
     * Example: format "Read {itemTitle}" with title "Tea" gives "Read Tea", a newline, then the
     * item's URI. An empty format or an exception falls back to the title, a space and the raw uri
     * field.
     */
    private String getTwitterItemShareMessage() {
        String format = config.getAppConfig().getTwitterShareMessageFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("{itemTitle}", title).concat("\n").concat(AppIndexUtils.getUri(itemId).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title + " " + uri;
    }

    /**
     * Only <app> is replaced, with the app name, so the item title appears only through the
     * fallback of title, space and uri.
     */
    private String getShareItemMessage() {
        String format = config.getAppConfig().getDefaultShareFormat();
        if (!TextUtils.isEmpty(format)) {
            try {
                return format.replace("<app>", context.getString(R.string.app_name)).concat("\n").concat(AppIndexUtils.getUri(itemId).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title + " " + uri;
    }

    /**
     * Uses the app name as subject and passes null parameters, so no analytics event is logged;
     * with itemId zero no server call is made either.
     */
    public void showShareAppList() {
        String title = getString(R.string.app_name);
        String message = getAppShareMessage();
        String twitterPrePopulatedMessage = getTwitterShareAppMessage();
        share(title, message, twitterPrePopulatedMessage, null);
    }

    public void share(EventParameter... eventParameters) {
        String message = getShareItemMessage();
        String twitterPrePopulatedMessage = getTwitterItemShareMessage();
        share(title, message, twitterPrePopulatedMessage, eventParameters);
    }

    /**
     * isOutOfSession only chooses which analytics logger getIntent uses.
     */
    public Intent getShareItemIntent(boolean isOutOfSession, EventParameter... eventParameters) {
        String message = getShareItemMessage();
        String twitterPrePopulatedMessage = getTwitterItemShareMessage();
        return getIntent(title, message, twitterPrePopulatedMessage, eventParameters, isOutOfSession);
    }

    public Intent getShareItemIntent(EventParameter... eventParameters) {
        return getShareItemIntent(false, eventParameters);
    }

    /**
     * Starts the chooser at once; the NEW_TASK flag set in getIntent lets context be a
     * non-activity context.
     */
    public void share(String title, String message, String twitterPrePopulatedMessage, EventParameter... eventParameters) {
        Intent chooserIntent = getIntent(title, message, twitterPrePopulatedMessage, eventParameters, false);
        context.startActivity(chooserIntent);
    }

    /**
     * Side effects happen on every call even if the intent is never shown: a background request
     * for the item URI and a share report whenever itemId is nonzero, and an analytics event when
     * parameters are given.
     */
    @NonNull
    public Intent getIntent(String title, String message, String twitterPrePopulatedMessage, EventParameter[] eventParameters, boolean isOutOfSession) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (itemId != 0) {
            new HTTPSConnection(context).putAsync(AppIndexUtils.getUri(itemId).toString());
            CommonUtilities.notifyShareToServer(context, uri);
        }
        if (eventParameters != null && eventParameters.length > 0) {
            if (isOutOfSession)
                AnalyticsManager.logOutOfSession("User shared an item", eventParameters);
            else
                AnalyticsManager.log("User shared an item", eventParameters);
        }
        List<Intent> targetedShareIntents = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Flag 0 returns all matching activities; an app with several share activities yields one
        // entry, and so one targeted intent, per activity.
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for (final ResolveInfo app : activityList) {
            String packageName = app.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            boolean isImportantApp = isImportantApp(packageName);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The Twitter package gets the Twitter text; every other package gets message.
            if (TextUtils.equals(packageName, "com.twitter.android"))
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, twitterPrePopulatedMessage);
            else
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
            // Pinning the package makes each intent go straight to that app when it is picked.
            targetedShareIntent.setPackage(packageName);
            // Important apps are inserted at the head, so among them the last one found ends up
            // first. Example: found order A, B (important), C, D (important) gives D, B, A, C.
            if (isImportantApp) {
                targetedShareIntents.add(0, targetedShareIntent);
            } else {
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        // The first targeted intent becomes the chooser's main target and the rest become initial
        // intents. With no app that handles text/plain, the plain intent is the target.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty() ? sharingIntent : targetedShareIntents.remove(0), getString(R.string.share_article_with));
        // Whatever remains after the main target was removed; this is an empty array when only one
        // app matched.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[]{}));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    /**
     * True for the Twitter package and for a fixed list of other messaging and mail package names.
     */
    private boolean isImportantApp(String packageName) {
        return (!TextUtils.isEmpty(packageName) && packageName.equals("com.twitter.android")) ||
                packageName.equals("com.facebook.katana") ||
                packageName.equals("com.facebook.orca") ||
                packageName.equals("com.whatsapp") ||
                packageName.equals("com.google.android.apps.inbox") ||
                packageName.equals("com.google.android.gm");
    }
}
