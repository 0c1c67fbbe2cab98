package com.gartadex.app.djmix.vip;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.WebService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each test runs the app under Robolectric against a fresh stand-in web service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTestBase {
    protected WebService web;

    @Before
    public void startWebService() throws Exception {
        web = WebService.start();
        web.reset();
    }

    /** Runs the main looper until the condition holds (network answers arrive through it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
