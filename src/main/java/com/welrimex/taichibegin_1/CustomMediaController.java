/*
 * Drives an on-screen playback bar taken from the activity layout: rewind, play/pause and forward
 * buttons, a progress bar on a 0–1000 scale, and current and total time labels. Callers must run
 * setActivity, setVideoView and setMediaPlayer before initialize, because initialize wires
 * listeners onto those views and creates the formatter that stringForTime needs. The mShowProgress
 * runnable refreshes the bar and labels and reposts itself while the bar is visible, the video
 * plays and the user is not dragging. Button presses, show and the end of a drag post it again,
 * while hide and the start of a drag remove it. Buttons act on the MediaPlayer, but dragging seeks
 * through the VideoView.
 */
package com.welrimex.taichibegin_1;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Formatter;
import java.util.Locale;

class CustomMediaController {
    private View mMediaControllerView = null;
    private ImageButton mMediaControllerRewind = null;
    private ImageButton mMediaControllerPause = null;
    private ImageButton mMediaControllerForward = null;
    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView = null;
    private TextView mMediaControllerEndTime;
    private TextView mMediaControllerCurrentTime;
    private ProgressBar mMediaControllerProgress;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private boolean mDragging;
    /**
     * Self-rescheduling tick aligned to whole seconds of playback: at pos 12345 ms the delay is
     * 1000 - 345 = 655 ms, so the next run lands near 13000. It stops rescheduling once the bar is
     * hidden, playback pauses or a drag starts. setProgress returns 0 when there is no player or a
     * drag is active.
     */
    private final Runnable mShowProgress = new Runnable() {
        public void run() {
            int pos = setProgress();
            if (!mDragging && mMediaControllerView.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                mMediaControllerView.postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };
    /**
     * Dragging removes the tick so timed updates do not move the thumb under the user's finger,
     * and release restores it.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            mMediaControllerView.removeCallbacks(mShowProgress);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Programmatic setProgress calls from setProgress() also fire this callback; only user
            // moves should seek.
            if (!fromuser) {
                return;
            }

            // Maps the 0–1000 bar scale to milliseconds, widening to long first so the product
            // cannot overflow int: a duration of 200000 ms at progress 250 gives 50000 ms.
            long newposition = (long)mVideoView.getDuration() * progress / 1000L;
            mVideoView.seekTo((int)newposition);
            if (mMediaControllerCurrentTime != null) {
                mMediaControllerCurrentTime.setText(stringForTime((int)newposition));
            }
        }

        // Refreshes once, syncs the icon, then restarts the tick that the drag start removed.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();
            mMediaControllerView.post(mShowProgress);
        }
    };
    CustomMediaController() {
    }
    /**
     * Only looks up views; nothing is wired until initialize runs.
     */
    void setActivity(Activity activity) {
        mMediaControllerView = activity.findViewById(R.id.controller_layout);
        mMediaControllerRewind = (ImageButton)activity.findViewById(R.id.controller_rew);
        mMediaControllerPause = (ImageButton)activity.findViewById(R.id.controller_pause);
        mMediaControllerForward = (ImageButton)activity.findViewById(R.id.controller_ff);
        mMediaControllerEndTime = (TextView)activity.findViewById(R.id.controller_time);
        mMediaControllerCurrentTime = (TextView)activity.findViewById(R.id.controller_time_current);
        mMediaControllerProgress = (ProgressBar)activity.findViewById(R.id.controller_progress);
    }
    void setVideoView(VideoView videoView) {
        this.mVideoView = videoView;
    }
    void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }
    void initialize() {
        // A plain ProgressBar gets no listener and only displays progress.
        if (mMediaControllerProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mMediaControllerProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
        // This 1000-step scale is shared by setProgress and the seek listener.
        mMediaControllerProgress.setMax(1000);
        // mFormatter appends into mFormatBuilder, which stringForTime empties before each use.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        mMediaControllerRewind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMediaPlayer == null) {
                    return;
                }
                // Jumps 5000 ms back from the player's position, then posts the tick so the bar
                // shows the new position at once.
                int pos = mMediaPlayer.getCurrentPosition() - 5000;
                mMediaPlayer.seekTo(pos);
                mMediaControllerView.post(mShowProgress);
            }
        });
        mMediaControllerPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMediaPlayer == null) {
                    return;
                }
                // pause and start can throw IllegalStateException in some player states; the icon
                // and bar are then left unchanged.
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        mMediaPlayer.start();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
                updatePausePlay();
                mMediaControllerView.post(mShowProgress);
            }
        });
        mMediaControllerForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMediaPlayer == null) {
                    return;
                }
                // Jumps 15000 ms forward.
                int pos = mMediaPlayer.getCurrentPosition() + 15000;
                mMediaPlayer.seekTo(pos);
                mMediaControllerView.post(mShowProgress);
            }
        });
    }
    boolean isShowing() {
        return (mMediaControllerView.getVisibility() == View.VISIBLE);
    }
    void show() {
        mMediaControllerView.setVisibility(View.VISIBLE);
        mMediaControllerView.post(mShowProgress);
    }
    void hide() {
        // INVISIBLE hides the bar but keeps its layout space.
        mMediaControllerView.setVisibility(View.INVISIBLE);
        try {
            mMediaControllerView.removeCallbacks(mShowProgress);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits milliseconds into fields: 3725000 ms is 3725 s, shown as 1:02:05, while 65000 ms has
     * no hours and shows as 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Without clearing, each result would include every earlier formatted string.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }
    /**
     * Returns the player position in ms, or 0 when there is no player, a drag is active or the
     * player throws. Progress is 1000 * position / duration, so 30000 of 120000 ms gives 250, and
     * a duration of 0 or less skips it.
     */
    private int setProgress() {
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = 0;
        try {
            position = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();
            if (mMediaControllerProgress != null) {
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = 1000L * position / duration;
                    mMediaControllerProgress.setProgress((int) pos);
                }
                int percent = mVideoView.getBufferPercentage();
                // Buffer percent is scaled to the 1000-step range: 40 % becomes 400.
                mMediaControllerProgress.setSecondaryProgress(percent * 10);
            }

            if (mMediaControllerEndTime != null)
                mMediaControllerEndTime.setText(stringForTime(duration));
            if (mMediaControllerCurrentTime != null)
                mMediaControllerCurrentTime.setText(stringForTime(position));
        } catch (IllegalStateException e) {
            Log.e("TaiChiBegin_1", "setProgress: ", e);
            return 0;
        }
        return position;
    }
    /**
     * Looks up the platform's built-in drawables by name, showing the pause icon only while
     * playing.
     */
    private void updatePausePlay() {
        int resid;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            resid = Resources.getSystem().getIdentifier("ic_media_pause", "drawable", "android");
        } else {
            resid = Resources.getSystem().getIdentifier("ic_media_play", "drawable", "android");
        }
        mMediaControllerPause.setImageResource(resid);
    }
}
