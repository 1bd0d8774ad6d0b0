/*
 * Plays one video through ijkplayer on a SurfaceView, keeps its own background black, and forwards
 * the player's prepared, buffering and info events to a single VideoListener. The constructor
 * builds the player at once and points it at the surface holder. A caller then sets the listener,
 * calls setDataSource, which prepares asynchronously, and calls start once onPrepared arrives.
 * start asks for audio focus, and stop, reset and release give it up; the inner AudioFocusHelper
 * pauses on loss, lowers the volume when asked to duck and resumes on regain. After release the
 * player field is null until buildVideoPlayer creates a new one.
 */
package org.cocos2dx.javascript.replay;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

import org.cocos2dx.lib.ResizeLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * IjkPlayer播放器: wraps one IjkMediaPlayer and its SurfaceView. The surface is added to the
 * ResizeLayout passed in, not to this FrameLayout.
 */
public class VideoPlayer extends FrameLayout{

    private static final String TAG = "MX_IJKVideoPlayer";

    private Context mContext;
    /**
     * Set to null by release(); the playback and query methods test it and do nothing, or return 0
     * or false, while it is null.
     */
    private IMediaPlayer mMediaPlayer = null;
    private SurfaceView mSurfaceView;

    /**
     * Defaults to false, and the constructor builds the first player before any setter can run, so
     * that player gets mediacodec set to 0.
     */
    private boolean mEnableMediaCodec;
    /**
     * The callbacks read this field when they fire, so it may be set or replaced after the player
     * is built; events are dropped while it is null.
     */
    private VideoListener mListener;

    /**
     * Because createPlayer sets start-on-prepared to 0, preparation alone does not start playback;
     * start() still has to be called.
     */
    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            if (mListener!=null){
                mListener.onPrepared(iMediaPlayer);
            }
        }
    };

    /**
     * Used only in log lines; it plays no part in playback.
     */
    private String mTag;
    public void setTag(String tag) { mTag = tag; }

    private IMediaPlayer.OnBufferingUpdateListener mBufferUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            if (mListener!=null){
                Log.d(TAG, "[debug ijkplayer] bufferupdate call" + mTag + "value:"+percent);
                mListener.onBufferingUpdate(iMediaPlayer,percent);
            }
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            if(mListener!=null){
                Log.d(TAG, "[debug ijkplayer] info call what:" + what + " extra:"+extra);

                mListener.onInfo(iMediaPlayer,what,extra);
            }
            // Returns false, reporting the event as not handled, whether or not a listener is set.
            return false;
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
            // Reads the size from the player rather than from the callback arguments, and skips it
            // while either side is 0. For a 1280x720 stream the surface buffer is fixed at
            // 1280x720, and the view scales it to its layout size.
            int vWidth = iMediaPlayer.getVideoWidth();
            int vHeight = iMediaPlayer.getVideoHeight();
            // Set the size of video
            if (vWidth != 0 && vHeight != 0) {
                mSurfaceView.getHolder().setFixedSize(vWidth, vHeight);
            }
        }
    };

    private String mPath;
    private Map<String,String> mHeader;

    /**
     * Taken from the application context in init; AudioFocusHelper uses it for every focus request
     * and abandon.
     */
    private AudioManager mAudioManager;
    private AudioFocusHelper mAudioFocusHelper;

    public VideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, ResizeLayout layout) {
        super(context, attrs, defStyleAttr);
        init(context, layout);
    }

    public VideoPlayer(@NonNull Context context, ResizeLayout layout) {
        this(context, null, layout);
    }

    public VideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, ResizeLayout layout) {
        this(context, attrs, 0, layout);
    }

    private void init(Context context, ResizeLayout layout) {
        mContext = context;

        setBackgroundColor(Color.BLACK);
        // Must run before buildVideoPlayer, which hands mSurfaceView's holder to the new player.
        createSurfaceView(layout);

        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper();


        // The exception is only printed, and construction goes on.
        try {
            buildVideoPlayer();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private void createSurfaceView(ResizeLayout layout) {
        mSurfaceView = new SurfaceView(mContext);
        // surfaceChanged points the current player at this holder after every format or size
        // change, including the first one after creation. The created and destroyed callbacks do
        // nothing.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if(mMediaPlayer != null){
                    mMediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Index 0 puts the surface behind the layout's other children. It fills the layout,
        // centred, until updateRect replaces these params.
        layout.addView(mSurfaceView, 0, lParams);
    }

    public SurfaceView getView(){
        return mSurfaceView;
    }

    public IMediaPlayer getMediaPlayer() {return mMediaPlayer;}

    /**
     * Builds fresh params in which (x, y) is the top-left offset in the parent and w by h is the
     * size; the CENTER gravity from createSurfaceView is not carried over.
     */
    public void updateRect(int x, int y, int w, int h){
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w, h);
        lParams.leftMargin = x;
        lParams.topMargin = y;
        lParams.width = w;
        lParams.height = h;
        mSurfaceView.setLayoutParams(lParams);
    }

    /**
     * 创建MediaPlayer
     */
    private IMediaPlayer createPlayer(){
        // All options are set before any data source is given, because they apply when the player
        // prepares.
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // 0 keeps the player paused once prepared, so start() must be called explicitly.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "http-detect-range-support", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "min-frames", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);

        // 白名单协议设置
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "rtmp,crypto,file,http,https,tcp,tls,udp");

        // Full volume on both channels. Ducking in AudioFocusHelper lowers it, and a focus gain
        // puts it back to 1.0.
        ijkMediaPlayer.setVolume(1, 1);

        setEnableMediaCodec(ijkMediaPlayer, mEnableMediaCodec);

        return ijkMediaPlayer;
    }

    /**
     * 设置编码
     * 硬解：1 软解：0
     */
    private void setEnableMediaCodec(IjkMediaPlayer ijkMediaPlayer,boolean isEnable){
        // The same 1 or 0 goes to all three MediaCodec options, so hardware decoding, its
        // auto-rotation and its resolution-change handling switch together.
        int value = isEnable ? 1 : 0;
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", value);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", value);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", value);
    }

    /**
     * Only stores the flag; the current player is unchanged until buildVideoPlayer creates a new
     * one through createPlayer.
     */
    public void setEnableMediaCodec(boolean isEnable) {
        mEnableMediaCodec = isEnable;
    }

    /**
     * 设置Listener
     * @param player
     */
    private void setListener(IMediaPlayer player) {
        // Bound on every build, because each player from createPlayer is new; the fields above
        // outlive any single player.
        player.setOnPreparedListener(mPreparedListener);
        player.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        player.setOnBufferingUpdateListener(mBufferUpdateListener);
        player.setOnInfoListener(mInfoListener);
    }
    public void setVideoListener(VideoListener listener){
        mListener = listener;
    }

    public void setPath(String path){
        setPath(path,null);
    }

    /**
     * 设置播放地址和请求头
     * @param path            播放地址
     * @param header        请求头  没有传null
     */
    public void setPath(String path,Map<String,String> header){
        mPath = path;
        mHeader = header;
    }


    /**
     * Stops and releases any previous player before replacing it, so each VideoPlayer holds at
     * most one player. The new player gets the listeners and this surface holder, but no data
     * source.
     */
    public void buildVideoPlayer() throws IOException {
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        
        mMediaPlayer =  createPlayer();

        setListener(mMediaPlayer);

        // Attached even if the surface does not exist yet; surfaceChanged attaches it again once
        // it does.
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());

    }

    /**
     * Needs a built player: after release() the field is null until buildVideoPlayer runs again.
     * prepareAsync returns at once, and the result arrives later through mPreparedListener.
     */
    public void setDataSource(String uri) throws IOException {
        mMediaPlayer.setDataSource(uri);
        mMediaPlayer.prepareAsync();
    }

    public void start(){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] start call" + mTag);
            mMediaPlayer.start();
            // Focus is requested after starting and the result is not checked here. A refusal sets
            // startRequested, so a later gain in onAudioFocusChange calls start() again.
            mAudioFocusHelper.requestFocus();
        }
    }

    public void release(){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] release call" + mTag);
            // The player is reset and released, and then the field is nulled so the other methods
            // become no-ops; buildVideoPlayer can then start fresh.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mAudioFocusHelper.abandonFocus();
        }
    }

    public void pause(){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] pause call" + mTag);
            // Pause keeps audio focus, unlike stop, reset and release, which abandon it.
            mMediaPlayer.pause();
        }
    }

    public void stop(){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] stop call" + mTag);
            mMediaPlayer.stop();
            mAudioFocusHelper.abandonFocus();
        }
    }

    public void reset(){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] reset call" + mTag);
            mMediaPlayer.reset();
            mAudioFocusHelper.abandonFocus();
        }
    }

    /**
     * Durations and positions are in the player's milliseconds. Both are 0 while there is no
     * player.
     */
    public long getDuration(){
        return mMediaPlayer!=null ? mMediaPlayer.getDuration():0;
    }

    public long getCurrentPosition(){
        return mMediaPlayer!=null ? mMediaPlayer.getCurrentPosition():0;
    }

    public void seekTo(long msec){
        if(mMediaPlayer!=null){
            Log.d(TAG, "[debug ijkplayer] seekTo call" + mTag + "#msec:" + msec);
            mMediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying(){
        return mMediaPlayer!=null && mMediaPlayer.isPlaying();
    }

    /**
     * An inner class so it can call the outer start(), pause() and isPlaying() and reach
     * mMediaPlayer and mAudioManager. It passes itself as the listener to both requestAudioFocus
     * and abandonAudioFocus.
     */
    private class AudioFocusHelper
            implements AudioManager.OnAudioFocusChangeListener{


        /** Start was requested while focus was refused. */
        boolean startRequested = false;

        /** Paused because focus was lost; resume on gain. */
        boolean pausedForLoss = false;

        /**
         * Holds the last focus change seen, or AUDIOFOCUS_GAIN after a granted request. It starts
         * at AUDIOFOCUS_NONE and abandonFocus resets it to that.
         */
        int currentFocus = AudioManager.AUDIOFOCUS_NONE;

        @Override
        public void onAudioFocusChange(int focusChange) {

            // Avoid duplicate callbacks
            if (currentFocus == focusChange) {
                return;
            }

            // Stored before acting, so a start() from the gain branch sees the new value. On
            // AUDIOFOCUS_GAIN its requestFocus returns true without asking again; on
            // GAIN_TRANSIENT it asks the system for full gain.
            currentFocus = focusChange;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // Set the Volume back to normal
                    if (startRequested || pausedForLoss){
                        start();
                        // Both flags are cleared after the restart, so one gain resumes playback
                        // at most once.
                        startRequested = false;
                        pausedForLoss  = false;
                    }
                    // Full volume is restored on every gain, which undoes the 0.1 set while
                    // ducking.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Remember that we were playing so focus gain can resume
                    if (isPlaying()) {
                        // Only a player that is actually playing gets paused and marked, so a
                        // later gain does not start a video that was already paused.
                        pausedForLoss = true;
                        pause();
                    }
                    break;

                // Ducking lowers both channels to 10% instead of pausing. pausedForLoss is not
                // set, so the next gain only restores the volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume, keep playing
                    if (mMediaPlayer != null && isPlaying()) {
                        mMediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;

            }
        }

        /**
         * Returns true without calling the system when currentFocus is already AUDIOFOCUS_GAIN.
         * Otherwise it asks for full gain on the music stream; a refusal sets startRequested so
         * playback resumes when focus later arrives. With no AudioManager it returns false.
         */
        boolean requestFocus() {

            boolean isGranted = false;
            if (currentFocus != AudioManager.AUDIOFOCUS_GAIN) {
                if (mAudioManager == null) {
                    // continue without focus management
                    isGranted = false;
                } else {
                    // Request Audio Focus
                    int status = mAudioManager.requestAudioFocus(
                            this,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) {
                        // Audio Focus Granted
                        currentFocus = AudioManager.AUDIOFOCUS_GAIN;
                        isGranted = true;
                    } else {
                        // Audio focus is refused
                        startRequested = true;
                        isGranted = false;
                    }
                }
            } else {
                isGranted = true;
            }
            return isGranted;
        }

        boolean abandonFocus(){

            boolean isGranted = false;
            if (mAudioManager != null) {
                // Clearing these before abandoning means a refused start is not resumed later, and
                // the next requestFocus asks the system again. The method returns true only when
                // the system reports the abandon as granted.
                startRequested = false;
                currentFocus = AudioManager.AUDIOFOCUS_NONE;
                int status =
                        mAudioManager.abandonAudioFocus(this);
                isGranted = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status);
            }
            return isGranted;
        }
    }
}
