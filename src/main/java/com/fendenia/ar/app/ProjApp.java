/*
 * Application class that sets up process-wide services before any activity runs: Crashlytics crash
 * reporting through Fabric, a replacement item layout for the support library's popup menus, and
 * the Universal Image Loader with its cache limits. It ends with AppConfig's version-change check.
 */
package com.fendenia.ar.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.view.menu.MenuPopupHelper;

import com.crashlytics.android.Crashlytics;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ReflectionHelper;
import com.fendenia.core.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

public class ProjApp extends AppContext {
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        try {
            // swap the support popup menu item layout through reflection
            ReflectionHelper.setFieldValue(MenuPopupHelper.class.getDeclaredField("ITEM_LAYOUT"),
                    R.layout.popup_menu_item_layout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The image loader must be initialized before any screen displays images through
        // ImageLoader, which is why this runs in Application.onCreate.
        initImageLoader();
        checkVersion();
    }

    private void checkVersion(){
        try {
            // Flag 0 asks for basic package info, which includes versionCode.
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if(pi.versionCode != AppConfig.getInstance().getLastInstalledVersion()){

            }
            AppConfig.getInstance().checkVersionChange();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged, and then the version check is skipped.
            e.printStackTrace();
        }
    }

    private void initImageLoader() {
        // UNIVERSAL IMAGE LOADER SETUP
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // The memory cache is an LRU cache of 2 * 1024 * 1024 = 2,097,152 bytes, and the disk
        // cache is capped at 50 * 1024 * 1024 bytes and at most 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .build();

        ImageLoader.getInstance().init(config);
    }
}
