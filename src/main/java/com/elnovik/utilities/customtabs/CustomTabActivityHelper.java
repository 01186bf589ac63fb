package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.HttpUrl;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * This is a helper class to manage the connection to the Custom Tabs Service.
 */
public class CustomTabActivityHelper extends CustomTabsCallback implements ServiceConnectionCallback {

    private final static String TAG = CustomTabActivityHelper.class.getCanonicalName();

    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private CustomTabsSession mCustomTabsSession;
    private ConnectionCallback mConnectionCallback;


    private Activity activity;
    /**
     * Static, so the retry count and target are shared by every helper instance and refer to the
     * most recent openCustomTab call.
     */
    private static int redirectCount = 0;
    private static Uri originalURL;

    /**
     * Opens the URL on a Custom Tab if possible. Otherwise falls back to opening it on a WebView.
     *
     * @param activity            The host activity.
     * @param customTabsIntent    a CustomTabsIntent to be used if Custom Tabs is available.
     * @param uri                 the Uri to be opened.
     * @param fallback            a CustomTabFallback to be used if Custom Tabs is not available.
     */
    public static void openCustomTab(Activity activity,
                                     CustomTabsIntent customTabsIntent,
                                     Uri uri,
                                     CustomTabFallback fallback) {
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        //If we cant find a package name, it means theres no browser that supports
        //Chrome Custom Tabs installed. So, we fallback to the webview
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            // A new launch resets the retries so the first redirect host is tried first.
            redirectCount = 0;
            String customURL = getURL(uri);
            // Kept so onNavigationEvent can relaunch the same styled intent when a redirect
            // attempt fails.
            lastIntent = customTabsIntent;
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, Uri.parse(customURL));
        }
    }
    private static CustomTabsIntent lastIntent;

    // Wraps the url in a redirect page; after two failed redirects the plain url is used
    public static String getURL(Uri uri) {
        originalURL = uri;
        HttpUrl parsed = HttpUrl.parse(uri.toString());
        String encodedURL;
        try {
            URL url = new URL(originalURL.toString());
            // Rebuilding through the multi-argument URI constructor percent-encodes illegal
            // characters in the path, query and fragment.
            URI encodedURI = new URI(
                    url.getProtocol(),
                    url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef());
            encodedURL = encodedURI.toURL().toString();
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
            // When the URL cannot be rebuilt it is returned without the redirect wrapper.
            return parsed != null ? parsed.toString() : uri.toString();
        }
        // redirectCount 0 uses the first host, 1 the second, and 2 or more returns the plain url.
        if (redirectCount == 0) {
            return String.format("https://out.redirect.example/redirect.html#url=%s",encodedURL);
        } else if (redirectCount == 1) {
            return String.format("https://out2.redirect.example/redirect.html#url=%s",encodedURL);

        } else {
            return parsed != null ? parsed.toString() : uri.toString();
        }
    }

    public static boolean isCustomTabsAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void readArticle(Activity activity, String uri) {
        if (CustomTabActivityHelper.isCustomTabsAvailable()) {
            CustomTabActivityHelper.openCustomTab(activity, uri);
        } else {
            new WebviewFallback(uri)
                    .openUri(activity, Uri.parse(uri));
        }
    }

    public static void readArticle(Activity activity, RelatedItems item) {
        if (CustomTabActivityHelper.isCustomTabsAvailable()) {
            CustomTabActivityHelper.openCustomTab(activity, item);
        } else {
            new WebviewFallback(item)
                    .openUri(activity, Uri.parse(item.uri));
        }
    }

    public static void openCustomTab(Activity activity, String uri) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.primary));

        intentBuilder.setShowTitle(true);
        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        intentBuilder.setExitAnimations(activity, android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        CustomTabActivityHelper.openCustomTab(activity, intentBuilder.build(),
                Uri.parse(uri), new WebviewFallback(uri));
    }

    public static void openCustomTab(Activity activity, RelatedItems item) {
        ActionBarFragmentActivity ac = (ActionBarFragmentActivity) activity;
        // The host activity must be an ActionBarFragmentActivity; the session may be null when the
        // service is not connected.
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(ac.mCustomTabActivityHelper.getSession());

        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.primary));
        // Add share action to menu list
        String actionLabel = activity.getString(R.string.share_article_with);
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_share);
        Intent actionIntent = new Intent(activity.getApplicationContext(), ShareBroadcastReceiver.class);
        actionIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
        actionIntent.putExtra("itemID", item.itemID);
        // Request code 0: later calls match the same PendingIntent, so its extras are updated to
        // this article's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        intentBuilder.setActionButton(icon, actionLabel, pendingIntent);
        intentBuilder.setShowTitle(true);
        intentBuilder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        intentBuilder.setExitAnimations(activity, android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);


        CustomTabActivityHelper.openCustomTab(activity, intentBuilder.build(),
                Uri.parse(item.uri), new WebviewFallback(item));
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        super.onNavigationEvent(navigationEvent, extras);
        LogUtils.LOGV(TAG, String.format("Status is %d", navigationEvent));

        if (navigationEvent == NAVIGATION_FAILED) {
            // Allows at most two retries, matching the two redirect hosts in getURL; after that a
            // failure is only logged.
            if (redirectCount < 2) {
                redirectCount++;
                String customURL = getURL(originalURL);
                LogUtils.LOGW(TAG, String.format("Failed to load page - trying %s , retry %d", customURL, redirectCount));
                lastIntent.launchUrl(activity, Uri.parse(customURL));
            }
        }
    }

    public interface ConnectionCallback {
        /**
         * Called when the service is connected.
         */
        void onCustomTabsConnected();

        /**
         * Called when the service is disconnected.
         */
        void onCustomTabsDisconnected();
    }

    public interface CustomTabFallback {
        /**
         * @param activity    The Activity that wants to open the Uri.
         * @param uri         The uri to be opened by the fallback.
         */
        void openUri(Activity activity, Uri uri);
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     *
     * @param activity the activity that is connected to the service.
     */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) return;
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
        this.activity = null;
    }

    /**
     * Creates or retrieves an exiting CustomTabsSession.
     *
     * @return a CustomTabsSession.
     */
    public CustomTabsSession getSession() {
        // With no connected client any cached session is dropped, so a stale session is never
        // returned.
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(this);
        }
        return mCustomTabsSession;
    }

    /**
     * Register a Callback to be called when connected or disconnected from the Custom Tabs Service.
     * @param connectionCallback
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Binds the Activity to the Custom Tabs Service.
     * @param activity the activity to be binded to the service.
     */
    public void bindCustomTabsService(Activity activity) {
        // Binding is skipped when already connected or when no browser supports Custom Tabs.
        if (mClient != null) return;

        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) return;

        mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
        this.activity = activity;
    }

    /**
     * @see {@link CustomTabsSession#mayLaunchUrl(Uri, Bundle, List)}.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (mClient == null) return false;

        CustomTabsSession session = getSession();
        if (session == null) return false;

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // Warms up the browser process so the first launch opens faster.
        mClient.warmup(0L);
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
        mCustomTabsSession = null;
        activity = null;
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
    }

}
