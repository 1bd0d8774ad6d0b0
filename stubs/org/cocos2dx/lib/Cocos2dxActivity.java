// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt): it keeps a ResizeLayout as
// its content and runs "GL thread" work on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the engine's activity, onCreate here loads no native library and builds no GL view.
 */
public abstract class Cocos2dxActivity extends Activity {
    protected ResizeLayout mFrameLayout = null;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        mFrameLayout = new ResizeLayout(this);
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
