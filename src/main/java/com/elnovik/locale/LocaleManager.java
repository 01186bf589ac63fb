/*
 * Keeps one process-wide current content locale, made of a language with its static content host,
 * content host and subsystem, and builds feed request URLs from it. At construction the locale
 * comes from the saved "current_locale" preference, defaulting to the language whose hosts match
 * the app config. If no listed locale matches, a locale is built from the config hosts. setLocale
 * switches to another listed locale and, on a real change, moves the notification registration,
 * broadcasts a language-change event and logs analytics, then saves the choice.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

public class LocaleManager {

    public static final String TAG = LocaleManager.class.getSimpleName();
    private static LocaleManager mInstance;

    private SourceLocale mCurrentLocale;

    /**
     * Returns the single instance, building it on the first call. The constructor reads the
     * application config and the locale list, so both must be ready before the first call.
     */
    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }
        return mInstance;
    }

    private LocaleManager() {
        List<SourceLocale> list = getAvailableLocales();
        String defaultLocale = findDefaultLang();
        // With no saved choice, the language whose hosts all match the app config is used as the
        // starting value.
        String current = SharedPreference.readString("current_locale", defaultLocale);
        for (SourceLocale locale : list) {
            if (current.equals(locale.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + current);
                mCurrentLocale = locale;
                break;
            }
        }
        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            // fall back to the hosts from the config
            ElnovikConfig config = ElnoVikApplication.getinstance().config;
            // The fallback keeps the requested language code but takes all three hosts from the
            // app config, so request URLs still point at the configured servers.
            mCurrentLocale = new SourceLocale(current, config.staticContentHost, config.contentHost, config.subsystem);
        }
    }

    public void setLocale(String locale, Context context) {
        List<SourceLocale> list = ElnoVikApplication.getinstance().getSourceLocales();
        // The previous locale is captured before the field is reassigned, so the old registration
        // can be deleted using its own content host and subsystem.
        SourceLocale lastLocale = mCurrentLocale;
        for (SourceLocale sourceLocale : list) {
            if (sourceLocale.getLang().equals(locale)) {
                // we found our new locale
                mCurrentLocale = sourceLocale;
                // isNewLocale compares against the saved preference, not the field just
                // reassigned, so it must run before the preference is written below. The write
                // afterwards happens whether or not the language changed. A language not in the
                // list leaves the field and preference untouched.
                if (isNewLocale(mCurrentLocale)) {
                    new DeleteRegistrationTaskV7(context.getApplicationContext())
                            .execute(new String[]{lastLocale.getContentHost(), lastLocale.getSubsystem()});
                    new RegisterNotificationIdTaskV7(context.getApplicationContext()).execute(new String[0]);
                    broadcastEvent(context);
                    AnalyticsManager.log("User changed language",
                            EventParameter.from("Locale", locale)
                    );
                    AnalyticsManager.setUserProperty("Feed locale", locale);
                }
                SharedPreference.writeString("current_locale", mCurrentLocale.getLang());
                break;
            }
        }
    }

    // for language change
    private void broadcastEvent(Context context) {
        Intent intent = new Intent("event_language_changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    private boolean isNewLocale(SourceLocale newLocale) {
        String currentLocale = SharedPreference.readString("current_locale", findDefaultLang());
        return !currentLocale.equals(newLocale.getLang());
    }

    public String getAllNewsURL(int fromOffset, int entries, int perspective) {
        String currentHost = getCurrentLocale().getStaticContentHost();
        // Arguments are placed by index, so perspective comes first in the path. For example,
        // offset 0, 20 entries and perspective 1 give host +
        // "api6/<subsystem>/get_mixed_summary_global/1/<encoded All Topics>/0/20.json".
        return currentHost + String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json",
                getCurrentLocale().getSubsystem(),
                UrlEncoder.encode("All Topics"),
                fromOffset,
                entries,
                perspective);

    }

    public String getMyTopicsURL(int fromOffset, int entries, int perspective, List<Topic> topics) {
        String currentHost = getCurrentLocale().getStaticContentHost();
        // The path order is subsystem, perspective, offset, entries, then the topic segment built
        // from the list by CommonUtilities.getMyTopicUrl.
        return currentHost + String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                getCurrentLocale().getSubsystem(),
                fromOffset,
                entries,
                CommonUtilities.getMyTopicUrl(topics),
                perspective);
    }

    public String getNotificationsURL(int fromOffset, int entries) {
        String currentHost = getCurrentLocale().getStaticContentHost();
        return currentHost + String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json",
                mCurrentLocale.getSubsystem(),
                fromOffset,
                entries);
    }

    public String getTopicURL(int fromOffset, int entries, String selectedTopic, int perspective) {
        String currentHost = getCurrentLocale().getStaticContentHost();
        // Uses the same path as getMyTopicsURL, but the topic segment is a single encoded topic
        // name.
        return currentHost + String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                mCurrentLocale.getSubsystem(),
                fromOffset,
                entries,
                UrlEncoder.encode(selectedTopic),
                perspective);
    }

    public String getSingleClusterURL(long itemID) {
        // The host is joined directly to "api6/", as in the other builders, so any separator must
        // come from the host value itself.
        return String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json",
                getCurrentLocale().getStaticContentHost(), getCurrentLocale().getSubsystem(), itemID);

    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }

    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getinstance().getSourceLocales();
    }

    public boolean isDeviceForeignLocaleSupported() {
        boolean isSupported = false;
        Locale userLocale = Locale.getDefault();
        // A device set to any English variant returns false at once, even if English is in the
        // list. Otherwise the result is true only when the device language code equals some
        // locale's language.
        if (userLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            // if device uses English, no need to continue this check
            return isSupported;
        }
        List<SourceLocale> locales = getAvailableLocales();
        for (SourceLocale locale : locales) {
            // we found one
            if (userLocale.getLanguage().equals(locale.getLang())) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    public String findDefaultLang() {
        ElnovikConfig config = ElnoVikApplication.getinstance().config;
        String defaultLang = "";
        List<SourceLocale> locales = getAvailableLocales();
        for (SourceLocale locale : locales) {
            // A locale counts as the default only when all three of its hosts equal the config
            // values. With no match, the result is an empty string.
            if (locale.getContentHost().equals(config.contentHost) && locale.getStaticContentHost().equals(config.staticContentHost)
                    && locale.getSubsystem().equals(config.subsystem)) {
                defaultLang = locale.getLang();
                break;
            }
        }
        LogUtils.LOGI(TAG, "found default locale " + defaultLang);
        return defaultLang;
    }

    public boolean isMultiLanguage() {
        List<SourceLocale> list = getAvailableLocales();
        // A null list and a list with a single locale both count as not multi-language.
        if (list != null && list.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * return current APP locale not the default locale
     */
    public Locale getAppLocale() {
        Locale locale = null;
        // Any failure falls back to the device default. For example, a null preview locale makes
        // the Locale constructor throw.
        try {
            String previewLocale = ElnoVikApplication.getinstance().getPreviewLocale();
            locale = new Locale(previewLocale);
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
            locale = Locale.getDefault();
        }
        return locale;
    }
}
