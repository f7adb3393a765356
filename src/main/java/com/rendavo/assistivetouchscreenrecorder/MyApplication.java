package com.rendavo.assistivetouchscreenrecorder;

import android.content.Context;

import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import n0.a_2;
import n0.b_2;

public class MyApplication extends b_2 {
    @Override
    protected void attachBaseContext(Context base) {
        // Runs after super.attachBaseContext so the base context is already attached.
        super.attachBaseContext(base);
        a_2.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharePreferentUtils.init(this);
    }
}
