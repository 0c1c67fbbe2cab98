/*
 * Shared base for the Robolectric tests. It starts and resets the local WebService before each
 * test and offers helpers that pump the main looper, since network answers, dialog clicks and
 * fragment work all finish there. Other helpers set the emulated network state, answer or dismiss
 * the latest dialog, and find a ListView in a view tree. One more records every database cursor,
 * so a test can check that the app closes them.
 */
package com.gartadex.app.djmix.vip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gartadex.app.djmix.vip.database.DatabaseManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WebService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
        // Reset after start so every test begins from the service's initial answers, whatever an
        // earlier test changed.
        web.reset();
    }

    /** Runs the main looper until the condition holds (network answers arrive through it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sets a 15 s deadline by wall-clock time. Each pass idles the looper before checking,
        // then sleeps 20 ms so work on other threads can post its answer.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when no check within the 15 s returned true.
        fail("condition not met in time");
    }

    /** The device's network: connected by Wi-Fi, or none. */
    protected static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Answers the confirmation dialog on screen. */
    protected static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets whatever the click posted run before the test checks the result. button is a
        // DialogInterface constant such as BUTTON_POSITIVE.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dismisses the dialog on screen with back. */
    protected static void cancelDialog() {
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every cursor that the app's database opens from now on. */
    protected static List<Cursor> cursorsOpened() throws Exception {
        List<Cursor> cursors = new ArrayList<>();
        Field helper = DatabaseManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // Reaches the app's own database through the private helper field, so the recording
        // factory below sees the queries the app makes.
        SQLiteDatabase database = ((SQLiteOpenHelper) helper.get(DatabaseManager.getInstance())).getReadableDatabase();
        Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        factory.setAccessible(true);
        // Swapping in this cursor factory makes each query build a plain SQLiteCursor and add it
        // to the returned list. That list keeps growing after this method returns.
        factory.set(database, (SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        });
        return cursors;
    }

    protected static void assertAllClosed(List<Cursor> cursors) {
        // An empty list fails, so a test in which the app ran no query cannot pass without
        // checking a single cursor.
        assertFalse(cursors.isEmpty());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** The first ListView in a view tree, such as a popup menu's items. */
    protected static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches depth-first in child order. The loop condition re-checks ViewGroup on every
        // pass, so a leaf view simply returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
