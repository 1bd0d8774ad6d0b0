// Stand-in for the Cocos2d-x engine's helper: the running Cocos2dxActivity and its GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    static Cocos2dxActivity sActivity = null;

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        sActivity.runOnGLThread(runnable);
    }
}
