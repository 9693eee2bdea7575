/*
 * Installs MultiDex as soon as the base context is attached, before any other application code
 * runs.
 */
package com.garnorio.bat.batdiscover;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class DiscoverApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
