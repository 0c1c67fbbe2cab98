/*
 * Replaces the application class in tests so that each test's app start begins with empty library
 * and database singletons, then runs the real start-up.
 */
package com.gartadex.app.djmix.vip;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.gartadex.app.djmix.vip.database.DatabaseManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric builds a new Application for each test but keeps one class loader: the statics that
 * AppApplication.onCreate and DatabaseManager keep are cleared before the app starts again. So are
 * Glide's: a load still running when a test ends never completes (its answer to the main looper is
 * dropped), and every later load of the same URL would join it in the old Engine.
 */
public class TestApp extends AppApplication {
    @Override
    public void onCreate() {
        clear(EventBus.class, "defaultInstance", null);
        clear(DatabaseManager.class, "instance", null);
        clear(Glide.class, "glide", null);
        // applicationManager is an instance field, so it is cleared on the retriever that get()
        // returns rather than as a static.
        clear(RequestManagerRetriever.class, "applicationManager", RequestManagerRetriever.get());
        // Set to false before super.onCreate so that a true value left by an earlier test is not
        // seen.
        appReady = false;
        super.onCreate();
    }

    private static void clear(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the owner writes a static field. A missing field becomes an
            // IllegalStateException and stops the start.
            field.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
