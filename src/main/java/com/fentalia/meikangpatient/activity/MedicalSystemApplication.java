/*
 * Runs before any activity: stores the application Context in a static field and initialises the
 * ImageLoader singleton with default settings, which the list adapters then use.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存全局Context，并初始化图片加载器（使用ImageLoader之前必须初始化）。
 */
public class MedicalSystemApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
