package com.elnovik.locale;

/**
 * A feed locale: language code, the static and the dynamic content hosts, the subsystem that
 * every content URL names, and the folder (under the static host) holding sections.json.
 * Read from the "locales" of assets/settings.json.
 */
public class SourceLocale {

    private String lang;
    private String staticContentHost;
    private String contentHost;
    private String subsystem;
    private String configDir;

    /**
     * A locale built from the hosts of the config; its config folder is "config/{subsystem}", as
     * for the locales of the settings file.
     */
    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
        // The folder follows from the subsystem, e.g. subsystem "news" gives "config/news".
        this.configDir = "config/" + subsystem;
    }

    public String getLang() {
        return lang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public String getSubsystem() {
        return subsystem;
    }

    /**
     * Relative to the static content host, not the dynamic one.
     */
    public String configDir() {
        return configDir;
    }
}
