/*
 * Shared harness for the Robolectric tests. startApp launches MainActivity through the package's
 * launcher intent, keeps its controller so tests can drive the lifecycle, and drains the main
 * looper. The static helpers switch pages, tap grid cells, read and answer the latest alert
 * dialog, cut the network and wait for background AsyncTasks. Helpers that cause UI work idle the
 * looper afterwards, so assertions see settled state.
 */
package com.welrimex.taichibegin_1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does: MainApplication from the manifest, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<MainActivity> mController;

    /**
     * Runs before each test so the first-start email dialog stays away. EmailAggregatorTest sets
     * the flag back to true when it wants the question.
     */
    @Before
    public void skipEmailQuestion() {
        MainActivity.mFirstStart = false;
    }

    MainActivity startApp() {
        return startApp(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welrimex.taichibegin_1"));
    }

    MainActivity startApp(Intent intent) {
        // setup takes the activity through create, start and resume; the idle then runs whatever
        // those callbacks posted.
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return mController.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void waitForAsyncTasks() throws Exception {
        // The serial executor runs tasks one at a time in order, so this empty task finishes only
        // after every task queued before it. get throws TimeoutException after 20 seconds.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(20, TimeUnit.SECONDS);
        idle();
    }

    static void showPage(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
    }

    static void goOffline(MainActivity activity) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static View cell(MainActivity activity, int position) {
        // getChildAt counts laid-out children, which match adapter positions only while the first
        // item is on screen.
        return ((GridView) activity.findViewById(R.id.grid_view)).getChildAt(position);
    }

    static void clickItem(MainActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown or the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }
}
