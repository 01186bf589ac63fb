package com.elnovik.extras;

import android.app.Application;

import com.elnovik.model.ElnovikConfig;

/**
 * The application: holds the build configuration and starts what the app needs at launch.
 */
public class ElnoVikApplication extends Application {

    private static ElnoVikApplication mInstance;

    public ElnovikConfig config;

    public static ElnoVikApplication getinstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        config = ElnovikConfig.load(this);
    }
}
