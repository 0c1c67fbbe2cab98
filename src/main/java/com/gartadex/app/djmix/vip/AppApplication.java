/*
 * Sets up shared app state once per process: multidex loading, Crashlytics crash reporting through
 * Fabric, a default font for text views, static handles to the application object and package
 * name, the database singleton, a quiet default EventBus, and a stored UI language. The static
 * fields are set only in onCreate, so code that reads appContext or packageName must run after the
 * application has been created.
 */
package com.gartadex.app.djmix.vip;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppApplication extends MultiDexApplication {
    public static boolean appReady = false;
    public static String packageName;
    public static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any startup code uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        appContext = this;
        packageName = getPackageName();
        DatabaseManager.getInstance();
        // Must run before the first EventBus.getDefault() call, because installDefaultEventBus
        // fails once a default bus exists. Events with no subscriber are neither logged nor
        // re-posted as NoSubscriberEvent.
        EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        String language = PrefsManager.getLanguage();
        // Runs only while no language is stored. For example, a device language of "de" is stored
        // if "de" is in language_key; otherwise "en" is stored.
        if (TextUtils.isEmpty(language)) {
            // Use the device language when supported, otherwise fall back to English
            List<String> languageKeys = Arrays.asList(getResources().getStringArray(R.array.language_key));
            String defaultLanguageCode = Locale.getDefault().getLanguage();
            if (languageKeys.contains(defaultLanguageCode)) {
                PrefsManager.setLanguage(defaultLanguageCode);
            } else {
                PrefsManager.setLanguage("en");
            }
        }
    }
}
