package com.welrimex.taichibegin_1;

import android.os.Handler;
import android.os.Message;

final class HandlerExtension extends Handler
{
    private VideoViewActivity mActivity;

    HandlerExtension(VideoViewActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        mActivity.updateSubtitles();
    }
}
