/*
 * Exercises video downloads against hosts built from a folder of video files. The tests cover the
 * full path from badge tap through confirmation and progress to a checked file, rejection of a
 * corrupted copy, the badge's refusals, deletion, and cancellation when the activity is destroyed.
 * Each test starts its own hosts, which the @After method shuts down. setUp first reports plenty
 * of free space for the app's external files folder.
 */
package com.welrimex.taichibegin_1;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.welrimex.taichibegin_1.standin.HttpsHostsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {

    /**
     * A relative path, resolved against the directory the tests run in.
     */
    static final File Videos = new File("stubs/server/videos");

    HttpsHostsStandIn mHosts;

    @Before
    public void setUp() {
        // Registers 1000 total, 1000 free and 1000 available blocks, so the space check passes
        // unless a test registers smaller figures, as the badge test does with 10.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                1000, 1000, 1000);
    }

    @After
    public void stopHosts() throws Exception {
        // Every test calls startHosts, so mHosts is set by the time this runs.
        mHosts.shutdown();
    }

    void startHosts(File videos) throws Exception {
        // Both strings are empty here; EmailAggregatorTest passes an app id and a key in these
        // places.
        mHosts = new HttpsHostsStandIn(videos, "", "");
        mHosts.start();
    }

    /** Clicks the badge of the first video, confirms, and runs the download to its end. */
    File download(MainActivity activity) throws Exception {
        View cell = cell(activity, 0);
        cell.findViewById(R.id.download_badge).performClick();
        idle();
        assertTrue(dialogMessage().startsWith("This video will take 0.05MB"));
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the first queued main-thread task, so the cell can be checked in its starting
        // 0% state before any progress arrives.
        shadowOf(Looper.getMainLooper()).runOneTask();

        TextView percentage = (TextView) cell.findViewById(R.id.download_text);
        assertEquals(View.VISIBLE, percentage.getVisibility());
        assertEquals("0%", percentage.getText().toString());
        // Blocks until the single download task has finished its background work, while its
        // progress and result updates still wait on the main looper.
        activity.getDownloadManager().mDownloadTasks.values().iterator().next().get();
        // Delivers the queued updates one by one, at most ten, and stops as soon as the label
        // leaves 0%.
        for (int i = 0; i < 10 && percentage.getText().toString().equals("0%"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, percentage.getVisibility());
        assertTrue(percentage.getText().toString().matches("[1-9][0-9]*%"));
        // Runs the remaining posts, including the end of the download with its file check and
        // toast.
        idle();
        // The path where the manager stores the first video, returned whether or not a file is
        // still there; the MD5 test relies on that.
        return new File(activity.getDownloadManager().getVideoFilePath(activity.getMovieItems().get(0)));
    }

    @Test
    public void downloadedVideoIsCheckedAndThenPlaysOffline() throws Exception {
        startHosts(Videos);
        MainActivity activity = startApp();
        File video = download(activity);

        assertEquals("File Successfully downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(48213, video.length());
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.trash_icon).getVisibility());

        // Once offline, a downloaded video still opens, and the player receives the local path
        // instead of the stream link.
        goOffline(activity);
        clickItem(activity, 0);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(video.getPath(),
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void videoWhoseMd5DoesNotMatchIsDeleted() throws Exception {
        File videos = Files.createTempDirectory("videos").toFile();
        byte[] bytes = Files.readAllBytes(new File(Videos, "lesson_1.mp4").toPath());
        // Flipping the lowest bit of the last byte keeps the file size but changes its MD5, so the
        // download completes and is then rejected.
        bytes[bytes.length - 1] ^= 1;
        Files.write(new File(videos, "lesson_1.mp4").toPath(), bytes);
        startHosts(videos);

        MainActivity activity = startApp();
        File video = download(activity);
        assertEquals("Download error, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.download_icon).getVisibility());
    }

    @Test
    public void badgeRefusesLockedVideosNoInternetAndTooLittleSpace() throws Exception {
        startHosts(Videos);
        MainActivity activity = startApp();
        // Cell 2 is locked, so the unlock question comes before any space or network check.
        cell(activity, 2).findViewById(R.id.download_badge).performClick();
        assertEquals("Do you want to unlock all videos?", dialogMessage());

        // With only 10 of 1000 blocks free, the same free video now fails the space check.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1000, 10, 10);
        cell(activity, 1).findViewById(R.id.download_badge).performClick();
        assertTrue(dialogMessage().startsWith("Not enough space left on the device"));

        // Space is still low here, yet the network message is shown, so the connection is checked
        // before free space.
        goOffline(activity);
        cell(activity, 1).findViewById(R.id.download_badge).performClick();
        assertEquals("There is no internet connection available. Please connect and try again.",
                dialogMessage());
    }

    @Test
    public void deleteRemovesTheLocalVideo() throws Exception {
        startHosts(Videos);
        MainActivity activity = startApp();
        File video = download(activity);
        View cell = cell(activity, 0);
        TextView label = (TextView) cell.findViewById(R.id.download_label);
        assertEquals("Delete", label.getText().toString());

        cell.findViewById(R.id.download_badge).performClick();
        assertEquals("Do you want to delete the local video?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.download_icon).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.trash_icon).getVisibility());
        assertEquals("Download", label.getText().toString());
    }

    @Test
    public void destroyingTheActivityStopsItsDownloads() throws Exception {
        startHosts(Videos);
        MainActivity activity = startApp();
        // Starts a download directly, without the badge and its dialog.
        activity.getDownloadManager().download(activity.getMovieItems().get(1));
        DownloadTask task = activity.getDownloadManager().mDownloadTasks.values().iterator().next();

        // Destroying the activity must cancel the task and empty the task map at once.
        mController.destroy();
        assertTrue(task.isCancelled());
        assertTrue(activity.getDownloadManager().mDownloadTasks.isEmpty());
        // Lets the cancelled task wind down before checking that the latest wake lock is no longer
        // held.
        waitForAsyncTasks();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
