package com.elnovik.extras;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.utilities.CommentAvatarLoader;
import com.elnovik.utilities.PhotoModelLoader;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.InputStream;
import java.util.List;

/**
 * The application: holds the build configuration and starts what the app needs at launch.
 */
public class ElnoVikApplication extends Application {

    /**
     * Null until onCreate runs, so the static getters below only work after that.
     */
    private static ElnoVikApplication mInstance;

    public static String amplitudeKey;

    public ElnovikConfig config;

    private ProgressDialog mProgressDialog;

    public static ElnoVikApplication getinstance() {
        return mInstance;
    }

    /**
     * The instance and the config are set first: static initialisers of other classes read them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Everything read from config, including amplitudeKey, comes from what load returns here.
        config = ElnovikConfig.load(this);
        amplitudeKey = config.amplitudeKey;

        // Facebook serves sign-in only: the app logs its events through AnalyticsManager, so the
        // SDK's automatic app events are off
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Twitter Kit's core must exist before a TwitterAuthClient is built
        TwitterCore.getInstance();

        // Amplitude is set up before AnalyticsManager.init, and only when it is enabled.
        if (AnalyticsManager.isAmplitudeEnabled()) {
            Amplitude.getInstance().initialize(this, amplitudeKey).enableForegroundTracking(this);
        }
        AnalyticsManager.init();

        // Loaders of the app's own Glide models: story photos and comment avatars
        Glide.get(this).register(Photo.class, InputStream.class, new PhotoModelLoader.Factory());
        Glide.get(this).register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
    }

    /**
     * Every screen of the app is hidden: the app has gone to the background.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lower memory levels are ignored. Only TRIM_MEMORY_UI_HIDDEN counts as the app leaving
        // the foreground.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            AnalyticsManager.onAppGoingToBackground();
        }
    }

    public ElnovikConfig.AppConfig getAppConfig() {
        return config.getAppConfig();
    }

    public List<SourceLocale> getSourceLocales() {
        return config.locales;
    }

    public String getPreviewLocale() {
        return config.previewLocale;
    }

    /**
     * Shows a plain indeterminate progress dialog over the given context, replacing one already
     * shown. The animation name is not used by the plain dialog.
     */
    public void showProgress(Context context, String animation) {
        dismissProgress();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        // The user cannot close it with back, so every showProgress must be matched by
        // dismissProgress.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void dismissProgress() {
        // The reference is cleared even when the dialog is no longer showing, so the context it
        // was built with is not held.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Like the getters below, this fails with a NullPointerException if it is called before
     * onCreate.
     */
    public static String getDFPInterstitialUnitID() {
        return mInstance.config.dfpInterstitialUnitID;
    }

    public static String getDFPNativeUnitID() {
        return mInstance.config.dfpNativeUnitID;
    }

    public static String getDfpCommentsUnitID() {
        return mInstance.config.dfpCommentsUnitID;
    }

    public static String getAndroidNativeAdFlurryKey() {
        return mInstance.config.androidNativeAdFlurryKey;
    }

    public static String getAppName() {
        return mInstance.config.appName;
    }

    public static boolean isHebrewApp() {
        return mInstance.config.hebrewApp;
    }

    public static boolean isCropToTop() {
        return mInstance.config.cropToTop;
    }

    public static boolean isUserProfileDisabled() {
        return mInstance.config.userProfileDisabled;
    }
}
