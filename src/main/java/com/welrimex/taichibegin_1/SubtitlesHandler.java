/*
 * Turns each message posted to this handler into a subtitle refresh on the activity, whatever the
 * message contains.
 */
package com.welrimex.taichibegin_1;

import android.os.Handler;
import android.os.Message;

final class SubtitlesHandler extends Handler
{
    private VideoViewActivity mActivity;

    SubtitlesHandler(VideoViewActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        mActivity.updateSubtitles();
    }
}
