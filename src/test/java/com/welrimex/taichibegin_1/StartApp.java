/*
 * Launches the app in Robolectric with hosts serving the local video folder and holding the app's
 * own id and key. It then prints the action bar title, each tab label, any dialog showing at
 * startup, and one line per grid cell, marking locked videos. It makes no assertions, so it fails
 * only if a step throws.
 */
package com.welrimex.taichibegin_1;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welrimex.taichibegin_1.standin.HttpsHostsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host and the HTTPS stand-ins up,
 * and prints what the screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the same folder as DownloadTest, and the same app id and key that
        // EmailAggregatorTest uses for its accepted case.
        HttpsHostsStandIn hosts = new HttpsHostsStandIn(new File("stubs/server/videos"),
                app.getString(R.string.ontraport_app_id), app.getString(R.string.ontraport_app_key));
        hosts.start();
        try {
            // The launcher class comes from the manifest's launch intent and is loaded by name, so
            // no activity class is written here.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the tasks posted during startup, so tabs, dialog and grid are in place before
            // printing.
            shadowOf(Looper.getMainLooper()).idle();

            ActionBar actionBar = activity.getActionBar();
            System.out.println("Title: " + actionBar.getTitle());
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                // Expects every tab to use a TextView as its custom view.
                TextView tab = (TextView) actionBar.getTabAt(i).getCustomView();
                System.out.println("Tab " + (i + 1) + ": " + tab.getText());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog is printed only while it is still showing.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            }
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                System.out.println("Video " + (i + 1) + ": "
                        + ((TextView) cell.findViewById(R.id.description)).getText() + ", "
                        + ((TextView) cell.findViewById(R.id.time)).getText()
                        + (cell.findViewById(R.id.lock_icon).getVisibility() == View.VISIBLE
                                ? ", locked" : ""));
            }
        } finally {
            // Shuts the hosts down even when a step above throws.
            hosts.shutdown();
        }
    }
}
