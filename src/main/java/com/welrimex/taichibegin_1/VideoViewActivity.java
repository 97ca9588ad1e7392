/*
 * Plays one video, taken from a local file path or a stream link in the starting intent, with a
 * custom control bar and optional SubRip subtitles read from the app's assets. onCreate sets up
 * the views, loads subtitles when the setting allows, and installs the prepared and touch
 * listeners before it sets the source. Once the player is prepared, playback starts. If any cues
 * were parsed, updateSubtitles then shows the cue for the current position and queues message 0 on
 * mHandler 200 ms later. onDestroy clears that queue before stopping playback.
 */
package com.welrimex.taichibegin_1;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VideoViewActivity extends Activity {

    /**
     * Milliseconds between subtitle refreshes; VideoViewActivityTest advances the main looper by
     * exactly this amount after each seek so that one refresh runs.
     */
    static final int SubtitlesUpdateInterval = 200;

    VideoView mVideoView;
    TextView mSubtitlesView;
    CustomMediaController mMediaController;
    MediaPlayer mMediaPlayer;
    /**
     * mMediaPlayer stays null until onPrepared runs, so updateSubtitles must not be reached before
     * that callback.
     */
    SubtitlesHandler mHandler;
    /**
     * Filled in file order by readSubtitles. It stays empty when subtitles are off or the file has
     * no time lines, and then no refresh is ever queued.
     */
    ArrayList<Subtitle> mSubtitles = new ArrayList<Subtitle>();

    /**
     * One cue: start and end are milliseconds from parseTime, with end exclusive. text starts
     * empty so the first line is stored without a leading newline.
     */
    static class Subtitle {
        int start;
        int end;
        String text = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        Intent intent = getIntent();
        String videoLink = intent.getStringExtra("video_link");
        String subtitlesFile = intent.getStringExtra("subtitles_file");
        String videoFile = intent.getStringExtra("video_file");

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mSubtitlesView = (TextView) findViewById(R.id.subtitles_text);
        mHandler = new SubtitlesHandler(this);

        mMediaController = new CustomMediaController();
        mMediaController.setActivity(this);
        mMediaController.setVideoView(mVideoView);
        mMediaController.initialize();

        // Subtitles are read synchronously here, before any source is set, so the list is complete
        // by the time onPrepared checks it.
        if (MainActivity.getSubtitlesEnabled() && subtitlesFile != null) {
            readSubtitles(subtitlesFile);
        }

        // Installed before the source is set below, so the callback is already in place when
        // setting the source starts preparation.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mMediaPlayer = mediaPlayer;
                mMediaController.setMediaPlayer(mediaPlayer);
                mVideoView.start();
                mMediaController.show();
                // Refreshing starts only here, so with no cues the subtitle view is never touched
                // and no messages are queued.
                if (!mSubtitles.isEmpty()) {
                    updateSubtitles();
                }
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event toggles, so one tap hides or shows the controller once
                // instead of again on the up event. Returning true consumes every event, so the
                // VideoView's own touch handling does not also act.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mMediaController.isShowing()) {
                        mMediaController.hide();
                    } else {
                        mMediaController.show();
                    }
                }
                return true;
            }
        });

        // A downloaded file path wins. The stream link is used only when no video_file extra was
        // given.
        if (videoFile != null) {
            mVideoView.setVideoPath(videoFile);
        } else {
            mVideoView.setVideoURI(Uri.parse(videoLink));
        }
    }

    @Override
    protected void onDestroy() {
        // Pending refresh messages are dropped first, so no update reads the player after
        // stopPlayback has released it.
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Scans for the first cue whose half-open range holds the current position. For example, a cue
     * from 1000 to 4000 covers 3999 but not 4000. If no later cue covers a position, the view is
     * set to "". Each call queues another message 0 on mHandler 200 ms ahead.
     */
    void updateSubtitles() {
        int position = mMediaPlayer.getCurrentPosition();
        String text = "";
        for (Subtitle subtitle : mSubtitles) {
            if (position >= subtitle.start && position < subtitle.end) {
                text = subtitle.text;
                break;
            }
        }
        mSubtitlesView.setText(text);
        mHandler.sendEmptyMessageDelayed(0, SubtitlesUpdateInterval);
    }

    // Reads a SubRip (.srt) file of the assets: numbered blocks of
    // "00:00:01,000 --> 00:00:04,000" followed by the lines of text.
    void readSubtitles(String fileName) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(fileName), "UTF-8"));
            // subtitle is the cue that receives text lines. It is null at the start and after each
            // blank line, so the numbered index line that opens each block falls through every
            // branch and is skipped.
            Subtitle subtitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Any line containing the arrow opens a new cue. The cue is added at once, so
                // later text lines are appended to it in place. times[0] and times[1] keep their
                // surrounding spaces until parseTime trims them.
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    subtitle = new Subtitle();
                    subtitle.start = parseTime(times[0]);
                    subtitle.end = parseTime(times[1]);
                    mSubtitles.add(subtitle);
                } else if (line.isEmpty()) {
                    subtitle = null;
                } else if (subtitle != null) {
                    // Multi-line text is joined with a newline. The lines "Stand with your feet"
                    // and "shoulder width apart." become one two-line string, which is what the
                    // player test expects.
                    subtitle.text = subtitle.text.isEmpty() ? line : subtitle.text + "\n" + line;
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e("TaiChiBegin_1", "Read subtitles: ", e);
        }
    }

    /**
     * Converts hours:minutes:seconds,millis to milliseconds by splitting on colons and commas.
     * Example: "01:02:03,450" gives 1, 2, 3 and 450, and ((1*60+2)*60+3)*1000+450 = 3723450. It
     * needs four numeric fields; anything else throws NumberFormatException or
     * ArrayIndexOutOfBoundsException.
     */
    static int parseTime(String time) {
        String[] parts = time.trim().split("[:,]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }
}
