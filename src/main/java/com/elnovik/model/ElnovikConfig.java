package com.elnovik.model;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.locale.SourceLocale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * The build configuration: content hosts and subsystem, feed locales, ad and analytics keys,
 * feature flags, tags and the app config, read from the app's settings file
 * (assets/settings.json). Field names equal the JSON keys.
 */
public class ElnovikConfig {

    public static final String SETTINGS_FILE = "settings.json";

    public String staticContentHost;
    public String contentHost;
    public String subsystem;

    public String appName;
    public String previewLocale;
    public boolean hebrewApp;
    public boolean cropToTop;
    public boolean userProfileDisabled;

    public String amplitudeKey;
    public String dfpInterstitialUnitID;
    public String dfpNativeUnitID;
    public String dfpCommentsUnitID;
    public String androidNativeAdFlurryKey;

    public List<SourceLocale> locales;

    /**
     * Tags offered in the five tag chips, in slot order, and their chip colours by name.
     */
    public boolean showTags;
    public List<String> tags;
    /**
     * Tag.getColor passes these values to Color.parseColor, so they must be in its formats, e.g.
     * "#RRGGBB".
     */
    public Map<String, String> tagColors;

    /**
     * Private with no setter. Only Gson fills it, from the key "appConfig".
     */
    private AppConfig appConfig;

    public static ElnovikConfig load(Context context) {
        // Read as UTF-8 whatever the device charset. The reader is closed even if parsing throws.
        try (Reader reader = new InputStreamReader(context.getAssets().open(SETTINGS_FILE), "UTF-8")) {
            // Gson fills fields by their names. Keys absent from the JSON leave null, false or 0,
            // unknown keys are ignored, and an empty file yields null.
            return new Gson().fromJson(reader, ElnovikConfig.class);
        } catch (IOException e) {
            // A missing or unreadable settings file throws instead of leaving the app without a
            // config.
            throw new IllegalStateException("Missing " + SETTINGS_FILE, e);
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Image path and landing page of the app, and the share message templates: "<app>" is
     * replaced by the app name, "{itemTitle}" by the article title and "{appURL}" by the landing
     * page.
     */
    public static class AppConfig {
        /**
         * None of these fields has a setter. They hold what the settings file gives, null where a
         * key is absent.
         */
        private String imageBasePath;
        private String appURL;
        private String defaultShareFormat;
        private String twitterShareMessageFormat;
        private String twitterAppShareMessageFormat;
        private String emailAppShareMessageFormat;

        public String getImageBasePath() {
            return imageBasePath;
        }

        public String getAppURL() {
            return appURL;
        }

        public String getDefaultShareFormat() {
            return defaultShareFormat;
        }

        public String getTwitterShareMessageFormat() {
            return twitterShareMessageFormat;
        }

        public String getTwitterAppShareMessageFormat() {
            return twitterAppShareMessageFormat;
        }

        public String getEmailAppShareMessageFormat() {
            return emailAppShareMessageFormat;
        }
    }
}
