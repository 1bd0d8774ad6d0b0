/*
 * A TextureView that starts as a visible 150 by 150 box at the top-left of a FrameLayout parent;
 * updateRect then moves and resizes it.
 */
package org.cocos2dx.javascript.replay;

import android.content.Context;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

public class VideoView extends TextureView {

    private static final String TAG = "MX_VideoView";

    public final static int MSG_SIG_SET_RECT        = 0;

    public VideoView(Context context) {
        super(context);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.leftMargin = 0;
        lParams.topMargin = 0;
        lParams.width = 150;
        lParams.height = 150;
        lParams.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(lParams);

        setVisibility(VISIBLE);

        init();
    }

    public void init() {

    }

    /**
     * Replaces the params so that (x, y) becomes the top-left margin; the TOP|LEFT gravity from
     * the constructor is not kept.
     */
    public void updateRect(int x, int y, int w, int h){
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w, h);
        lParams.leftMargin = x;
        lParams.topMargin = y;
        lParams.width = w;
        lParams.height = h;
        setLayoutParams(lParams);
    }
}
