/*
 * Keeps one VideoPlayController and one VideoView per string tag in two static maps, so script
 * code can drive several native videos by tag. init must run first, because it stores the activity
 * and parent layout and creates both maps. The @Keep methods post their work to the UI thread,
 * look up the tag, and do nothing when the entry they check is missing. createVideo wires each
 * controller's events back to script by evaluating window.handleNativeMessage on the GL thread.
 * checkIsPlayingByTag, onResume and onPause run on the caller's thread instead.
 */
package org.cocos2dx.javascript.replay;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.ResizeLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoViewManager {

    private static final String TAG = "MX_VideoViewManager";

    private static HashMap<String, VideoPlayController> mControllerMap;
    private static HashMap<String, VideoView> mViewMap;

    /**
     * Must be a Cocos2dxActivity, because createVideo casts it to one to reach runOnGLThread.
     */
    private static Context mContext;
    /**
     * The parent that every VideoView is added to and removed from.
     */
    private static ResizeLayout mLayout;

    public static void init(final Context activity, ResizeLayout layout) {
        mContext = activity;
        mLayout = layout;
        mControllerMap = new HashMap<String, VideoPlayController>();
        mViewMap = new HashMap<String, VideoView>();
    }

    /**
     * Runs on the UI thread because it creates and attaches a view. A repeated tag replaces both
     * map entries, and the earlier view is removed, which destroys its surface and so releases its
     * player.
     */
    public static void createVideo(final String tag) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final VideoView view = new VideoView(mContext);
                VideoPlayController controller = new VideoPlayController();
                // An earlier view for the same tag is taken out of the layout, while its
                // controller is simply overwritten in the map; nothing here calls it.
                VideoView oldView = mViewMap.get(tag);
                if (oldView != null) {
                    mLayout.removeView(oldView);
                }

                mControllerMap.put(tag, controller);
                mViewMap.put(tag, view);

                controller.setContext(mContext);
                controller.setTag(tag);
                mLayout.addView(view);

                // Set in the same UI-thread task as addView, before the view is first drawn, so
                // the listener is in place when the texture becomes available.
                view.setSurfaceTextureListener(controller.getSurfaceTextureListener());

                final Cocos2dxActivity activity = (Cocos2dxActivity)mContext;

                controller.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        // Both messages go to script in one GL-thread task, so canplay always
                        // arrives before duration. Duration is sent as whole seconds in a quoted
                        // string: 95500 ms becomes '95'.
                        final String msg_canplay = "{type:'canplay', uid:'" + tag + "'}";
                        final String msg_duration = "{type:'duration', uid:'" + tag + "', duration: '" + (iMediaPlayer.getDuration()/1000) + "'}";
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage("+msg_canplay+")");
                                Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage("+msg_duration+")");
                            }
                        });
                    }
                });

                // Start, pause and stop send nothing to script; only progress and completion do.
                controller.setOnProgressStateListener(new VideoPlayController.OnProgressStateListener() {
                    @Override
                    public void onStart(long position) {

                    }

                    @Override
                    public void onProgressing(long position) {
                        // currentTime is an unquoted number of whole seconds, so 12500 ms gives
                        // 12.
                        final String msg = "{type:'updatetime', uid:'" + tag + "', currentTime: " + (position/1000) + "}";
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage("+msg+")");
                            }
                        });
                    }

                    @Override
                    public void onPause(long position) {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onCompletion() {

                        Log.e(TAG, "[debugvideo play over] " + tag);
                        // Script learns that playback ended only through this 'end' message.
                        final String msg = "{type:'end', uid:'" + tag + "'}";
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage("+msg+")");
                            }
                        });
                    }
                });
            }
        });
    }

    @Keep
    public static void setSourceByTag(final String tag, final String path) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The path string is passed to the controller unchanged, whereas setUriByTag
                // parses its argument into a Uri first.
                VideoPlayController controller = mControllerMap.get(tag);
                if(controller != null) {
                    Log.e(TAG, "[debugvideo set path by tag] " + tag);
                    controller.setVideoSource(path);
                }
            }
        });
    }

    @Keep
    public static void setUriByTag(final String tag, final String remoteUrl) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final VideoPlayController controller = mControllerMap.get(tag);
                if(controller != null) {
                    Log.e(TAG, "[debugvideo set url by tag] " + tag);
                    // This line only logs the app's files directory; the Uri is built from
                    // remoteUrl alone.
                    Log.e(TAG, "AppActivity.getContext().getFilesDir().getAbsolutePath()= " + AppActivity.getContext().getFilesDir().getAbsolutePath());
                    controller.setVideoUri(Uri.parse(remoteUrl));
                }
            }
        });
    }

    @Keep
    public static void setRectByTag(final String tag, final int x, final int y, final int w, final int h) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoView videoView = mViewMap.get(tag);
                if(videoView != null) {
                    Log.e(TAG, "[debugvideo set rect by tag] " + tag);
                    // The arguments give the rectangle's centre, which is converted here to its
                    // top-left corner. For example, x=400, y=300, w=200, h=100 places the view at
                    // left 300, top 250; an odd w=101 is halved down to 50.
                    videoView.updateRect(x-w/2, y-h/2, w, h);
                }
            }
        });
    }

    @Keep
    public static void playByTag(final String tag){
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hidden view is made visible before starting. A view made transparent by
                // setVisibleByTag keeps its alpha and is not changed here.
                VideoPlayController controller = mControllerMap.get(tag);
                VideoView videoView = mViewMap.get(tag);
                if(controller != null) {
                    Log.e(TAG, "[debugvideo play by tag] " + tag + "," + videoView.getVisibility());
                    if(videoView.getVisibility() == View.INVISIBLE
                            || videoView.getVisibility() == View.GONE) {
                        videoView.setVisibility(View.VISIBLE);
                    }
                    controller.start();
                }
            }
        });
    }

    @Keep
    public static void pauseByTag(final String tag) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayController controller = mControllerMap.get(tag);
                if (controller != null) {
                    Log.e(TAG, "[debugvideo pause by tag] " + tag);
                    controller.pause();
                }
            }
        });
    }

    @Keep
    public static void seekByTag(final String tag, final int t) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayController controller = mControllerMap.get(tag);
                if(controller != null) {
                    Log.e(TAG, "[debugvideo seek by tag] " + tag + ":" + t);
                    // t arrives in seconds and is converted to milliseconds; as an int product it
                    // stays exact only for t up to 2147483.
                    controller.seekTo(t * 1000);
                }
            }
        });
    }

    @Keep
    public static void setMuteByTag(final String tag, final String muteCode)
    {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayController controller = mControllerMap.get(tag);
                if (controller != null) {
                    Log.e(TAG, "[debugvideo setMuted by tag] " + tag);
                    // Only the exact string '1' mutes; any other value, such as '0' or 'true',
                    // unmutes.
                    if (muteCode.equals("1")) {
                        controller.setMute(true);
                    } else {
                        controller.setMute(false);
                    }
                }
            }
        });
    }

    /**
     * Reads the map directly instead of posting to the UI thread. It is true only when the
     * controller's state equals STATE_PLAYING, and an unknown tag gives false.
     */
    public static boolean checkIsPlayingByTag(String tag){
        VideoPlayController controller = mControllerMap.get(tag);
        return controller != null && controller.getCurrentState() == VideoPlayController.STATE_PLAYING;
    }

    @Keep
    public static void setVisibleByTag(final String tag, final String visibleCode) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoView videoView = mViewMap.get(tag);
                final VideoPlayController controller = mControllerMap.get(tag);
                if (videoView != null) {
                    Log.e(TAG, "[debugvideo setVisible by tag] " + tag + " " + visibleCode);
                    // Hiding uses alpha 0 rather than visibility, so the view keeps its place and
                    // surface, and the sound is muted with it. '1' shows and unmutes; any other
                    // value hides and mutes.
                    if (visibleCode.equals("1")) {
                        videoView.setAlpha(1.0f);
                        controller.setMute(false);
                    } else {
                        videoView.setAlpha(0);
                        controller.setMute(true);
                    }
                }
            }
        });
    }

    /**
     * Passes resume on to every registered controller, on the caller's thread.
     */
    public static void onResume()
    {
        Set<String> keys = mControllerMap.keySet();
        for (String key: keys) {
            VideoPlayController controller = mControllerMap.get(key);
            if(controller != null) {
                controller.onResume();
            }
        }
    }

    /**
     * The same loop for pause, so every tagged video gets the call whether or not it is playing.
     */
    public static void onPause()
    {
        Set<String> keys = mControllerMap.keySet();
        for (String key: keys) {
            VideoPlayController controller = mControllerMap.get(key);
            if(controller != null) {
                controller.onPause();
            }
        }
    }
}
