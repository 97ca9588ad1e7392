/*
 * Checks the player opened from the grid: its stream source, the controller's play, pause, seek
 * and show or hide behavior, and subtitles that follow the position only when the setting is on.
 * openPlayer builds the activity from the started intent and registers a 60-second clip for its
 * source with ShadowMediaPlayer. It then hands a prepared MediaPlayer of its own to the activity's
 * prepared listener. subtitleAt seeks that player and advances the main looper by one refresh
 * interval.
 */
package com.welrimex.taichibegin_1;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoViewActivityTest extends AppTestBase {

    /**
     * The player handed to the activity, shared by openPlayer and subtitleAt; each openPlayer call
     * replaces it.
     */
    MediaPlayer mMediaPlayer;

    /** Opens the player from the grid and has its VideoView report a prepared minute of video. */
    VideoViewActivity openPlayer(MainActivity activity, int position) throws Exception {
        clickItem(activity, position);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoView videoView = (VideoView) player.findViewById(R.id.video_view);
        String source = shadowOf(videoView).getVideoURIString();
        // Duration 60000 ms and no preparation delay, so prepareAsync completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(source);
        mMediaPlayer.prepareAsync();
        idle();
        // Passing this player to the activity's listener makes it the one that the activity and
        // its controller work on.
        shadowOf(videoView).getOnPreparedListener().onPrepared(mMediaPlayer);
        idle();
        return player;
    }

    String subtitleAt(VideoViewActivity player, int position) {
        mMediaPlayer.seekTo(position);
        // Seeks, then lets one 200 ms refresh run so the view shows the cue for the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoViewActivity.SubtitlesUpdateInterval));
        return ((TextView) player.findViewById(R.id.subtitles_text)).getText().toString();
    }

    @Test
    public void playerStreamsTheLinkAndItsControlsDriveThePlayer() throws Exception {
        VideoViewActivity player = openPlayer(startApp(), 0);
        VideoView videoView = (VideoView) player.findViewById(R.id.video_view);
        assertEquals("https://media.example.com/lesson_1.mp4", shadowOf(videoView).getVideoURIString());

        View controls = player.findViewById(R.id.controller_layout);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The total comes from the 60000 ms duration: 60 seconds shown as 01:00.
        assertEquals("01:00", ((TextView) player.findViewById(R.id.controller_time)).getText().toString());

        player.findViewById(R.id.controller_pause).performClick();
        assertTrue(mMediaPlayer.isPlaying());
        player.findViewById(R.id.controller_pause).performClick();
        assertFalse(mMediaPlayer.isPlaying());

        // Forward moves from 0 to 15000, and rewind then lands at 10000, shown as 00:10. So
        // forward steps 15 seconds and rewind steps back 5.
        player.findViewById(R.id.controller_ff).performClick();
        idle();
        assertEquals(15_000, mMediaPlayer.getCurrentPosition());
        player.findViewById(R.id.controller_rew).performClick();
        idle();
        assertEquals(10_000, mMediaPlayer.getCurrentPosition());
        assertEquals("00:10", ((TextView) player.findViewById(R.id.controller_time_current)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // Each down event toggles the controller, first hiding it and then showing it again.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.INVISIBLE, controls.getVisibility());
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    Switch showSubtitlesSwitch(MainActivity activity) {
        showPage(activity, 2);
        return (Switch) activity.findViewById(R.id.subtitles_switch);
    }

    @Test
    public void subtitlesFollowThePositionWhileTheSettingIsOn() throws Exception {
        MainActivity activity = startApp();
        Switch subtitlesSwitch = showSubtitlesSwitch(activity);
        assertTrue(subtitlesSwitch.isChecked());
        // With the switch off, the next player reads no subtitles and stays blank even at 2000 ms.
        subtitlesSwitch.setChecked(false);
        showPage(activity, 0);
        VideoViewActivity player = openPlayer(activity, 0);
        assertEquals("", subtitleAt(player, 2_000));

        subtitlesSwitch = showSubtitlesSwitch(activity);
        assertFalse(subtitlesSwitch.isChecked());
        subtitlesSwitch.setChecked(true);
        showPage(activity, 0);
        // A new player is opened after switching the setting on, because the activity reads the
        // setting only in onCreate.
        player = openPlayer(activity, 0);
        assertEquals("Welcome to Tai Chi for beginners.", subtitleAt(player, 2_000));
        // 4500 ms falls between cues and clears the text, while 6000 ms shows a two-line cue
        // joined by a newline.
        assertEquals("", subtitleAt(player, 4_500));
        assertEquals("Stand with your feet\nshoulder width apart.", subtitleAt(player, 6_000));
    }
}
