/*
 * Classroom activity that publishes itself through a static field, starts AgoraRtm on creation,
 * and forwards creation, pause and resume to the video manager.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Bundle;

import org.cocos2dx.javascript.replay.VideoViewManager;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The classroom: hosts the game, its videos and its real-time messages.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext returns null until the first onCreate, and after that the most recently
        // created instance.
        sContext = this;
        VideoViewManager.init(this, mFrameLayout);
        AgoraRtm.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VideoViewManager.onPause();
    }

    public static Context getContext() {
        return sContext;
    }
}
