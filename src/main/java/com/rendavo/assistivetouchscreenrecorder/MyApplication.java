/*
 * Application class that installs multidex in attachBaseContext, before onCreate runs. It then
 * initializes the shared preferences helper once, so later code can use it.
 */
package com.rendavo.assistivetouchscreenrecorder;

import android.content.Context;

import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharePreferentUtils.init(this);
    }
}
