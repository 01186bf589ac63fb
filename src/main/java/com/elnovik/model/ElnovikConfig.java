package com.elnovik.model;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The build configuration: content hosts and subsystem, read from the app's settings file
 * (assets/settings.json).
 */
public class ElnovikConfig {

    public static final String SETTINGS_FILE = "settings.json";

    public String staticContentHost;
    public String contentHost;
    public String subsystem;

    public static ElnovikConfig load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(SETTINGS_FILE), "UTF-8")) {
            return new Gson().fromJson(reader, ElnovikConfig.class);
        } catch (IOException e) {
            throw new IllegalStateException("Missing " + SETTINGS_FILE, e);
        }
    }
}
