package com.gartadex.app.djmix.vip;

import com.gartadex.app.djmix.vip.database.DatabaseManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric builds a new Application for each test but keeps one class loader: the statics that
 * AppApplication.onCreate and DatabaseManager keep are cleared before the app starts again.
 */
public class TestApp extends AppApplication {
    @Override
    public void onCreate() {
        clear(EventBus.class, "defaultInstance");
        clear(DatabaseManager.class, "instance");
        appReady = false;
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
