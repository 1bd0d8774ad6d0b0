/*
 * Wraps an IjkMediaPlayer that draws onto a TextureView's surface, and keeps its own state machine
 * with two fields: mCurrentState for what the player is doing and mTargetState for what the caller
 * last asked for. The caller sets the context, tag and source, and installs
 * getSurfaceTextureListener() on a TextureView. openVideo() does nothing until the URI, surface
 * and context are all set, and it runs again from setVideoUri, surface availability, onResume and
 * start-from-STOP. Player callbacks go through private listeners that first update the state and
 * then forward to the caller's listeners. The prepared and seek-complete callbacks read the target
 * state and any pending seek to finish work that was requested earlier, and a main-looper Handler
 * sends progress callbacks while playing.
 */
package org.cocos2dx.javascript.replay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayController {
    private static final String TAG = "VideoPlayController";
    // all possible internal states
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOP = 5;
    public static final int STATE_PLAYBACK_COMPLETED = 6;
    /**
     * SEEKING counts as not ready for playback commands, while SEEKED counts as ready again (see
     * isInPlaybackState).
     */
    public static final int STATE_SEEKING = 7;
    public static final int STATE_SEEKED = 8;
    /**
     * PLAYING is recorded here by start() even while the player is still preparing or seeking, so
     * the prepared and seek-complete listeners can begin playback later.
     */
    public int getTargetState() {
        return mTargetState;
    }

    public int getCurrentState() {
        return mCurrentState;
    }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnProgressStateListener(OnProgressStateListener onProgressStateListener) {
        mOnProgressStateListener = onProgressStateListener;
    }
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    /**
     * Read only by the prepared listener, so it affects the update interval only if set before
     * preparation completes.
     */
    public void setProgressWidth(int width) {
        mProgressWidth = width;
    }

    /**
     * Returns 0 while idle, preparing, seeking or in error, without asking the player.
     */
    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setOnSurfaceTextureListener(TextureView.SurfaceTextureListener onSurfaceTextureListener) {
        mOnSurfaceTextureListener = onSurfaceTextureListener;
    }
    private IMediaPlayer mMediaPlayer;
    private Context mAppContext;
    private Uri mUri;
    // recording the seek position while preparing
    private long mSeekWhenPrepared;
    /**
     * Last percent from the buffering callback; it is not reset when a new player is opened.
     */
    private int mCurrentBufferPercentage;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;


    private Surface mSurface;
    /**
     * Written by the progress runnable on each tick and used by start() to seek back after
     * recovering from an error.
     */
    private long mCurrentPlayPosition = 0;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private OnProgressStateListener mOnProgressStateListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private boolean mEnableProgress;
    /**
     * Bound to the main looper, so progress runnables always run on the UI thread whatever thread
     * calls start().
     */
    private Handler mProgressHandler = new Handler(Looper.getMainLooper());
    private long mProgressUpdateTime = 50L;
    private int mProgressWidth = 0;
    private boolean mEnableSeekLastPlayPosition;
    private boolean mEnableLooping;
    /**
     * Saved when the surface is destroyed, if enabled, and sought to on the next prepare.
     */
    private long mLastPlayPosition = 0L;
    private TextureView.SurfaceTextureListener mOnSurfaceTextureListener;
    private boolean mEnableMediaCodec;
    private String mPath;
    private String mTag;

    /**
     * Moves both states to ERROR so that a later start() takes its recovery branch, then returns
     * true to mark the error as handled.
     */
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            Log.e(TAG, "Error: what = " + framework_err + ", extra= " + impl_err);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            if (mOnErrorListener != null) {
                // Forwards the controller's own player field rather than the callback argument.
                mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err);
            }
            return true;
        }
    };
    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            Log.e(TAG, "[debugvideo prepared] " + mTag + "," + mSeekWhenPrepared);
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            // Interval = duration / width, with a floor of 50 ms on the next line: 60000 ms over
            // 600 px gives 100 ms, while 60000 over 2000 gives 30 and is raised to 50. A width of
            // zero or less skips the division.
            mProgressUpdateTime = mProgressWidth <= 0 ? 50 : mp.getDuration() / mProgressWidth;
            mProgressUpdateTime = mProgressUpdateTime > 50 ? mProgressUpdateTime : 50;
            // Restores the position saved in onSurfaceTextureDestroyed. Because PREPARED counts as
            // a playback state, this seek runs at once, sets SEEKING and zeroes mSeekWhenPrepared.
            if (mEnableSeekLastPlayPosition && mLastPlayPosition != 0) {
                seekTo(mLastPlayPosition);
            }


            // As a result, a pending seek requested before preparation runs only when no last
            // position was restored above.
            long seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            mMediaPlayer.setLooping(mEnableLooping);
            // If a seek was just issued the state is SEEKING, so start() only records the target
            // and the seek-complete listener begins playback. With no seek, playback starts here.
            if (mTargetState == STATE_PLAYING) {
                start();
            }


        }
    };
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // openVideo needs this surface, so a source set earlier starts preparing only now.
            mSurface = new Surface(surface);
            openVideo();
            if(mOnSurfaceTextureListener!=null){
                mOnSurfaceTextureListener.onSurfaceTextureAvailable(surface,width,height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if(mOnSurfaceTextureListener!=null){
                mOnSurfaceTextureListener.onSurfaceTextureSizeChanged(surface,width,height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Pauses first, then captures the position, then releases with the target cleared to
            // IDLE. Returning true lets the TextureView release the SurfaceTexture itself.
            mSurface.release();
            mSurface = null;
            pause();
            if (mEnableSeekLastPlayPosition && mMediaPlayer != null) {
                mLastPlayPosition = mMediaPlayer.getCurrentPosition();
            }
            release(true);
            if(mOnSurfaceTextureListener!=null){
                mOnSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };
    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
            }

        }

    };
    /**
     * Returns false when the caller has not set an info listener.
     */
    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            if (mOnInfoListener != null) {
                return mOnInfoListener.onInfo(mp, arg1, arg2);
            } else {
                return false;
            }
        }
    };
    /**
     * Moves both states to PLAYBACK_COMPLETED, notifies both listener kinds, then stops the
     * progress polling.
     */
    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }

            if (mOnProgressStateListener != null) {
                mOnProgressStateListener.onCompletion();
            }

            disposeProgress();

        }
    };
    /**
     * SEEKED counts as a playback state again. A seekTo made mid-seek was only stored in
     * mSeekWhenPrepared, so it runs here as a chained seek. Example: seekTo(5000) then
     * seekTo(9000) while seeking; on completion 9000 is issued, start() only defers, and the next
     * completion starts playback.
     */
    private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            mCurrentState = STATE_SEEKED;
            Log.e(TAG, "[debugvideo] seek over " + mTag);
            long seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            if (mTargetState == STATE_PLAYING) {
                Log.e(TAG, "[debugvideo] seek over and start to play " + mTag);
                start();
            }
        }
    };

    public void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        this.mOnInfoListener = onInfoListener;
    }
    public void setContext(Context context) {
        this.mAppContext = context;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    /**
     * Keeps the raw path and treats it as a local file path, which is turned into a file URI.
     */
    public void setVideoSource(String path) {
        mPath = path;


        File file = new File(path);
        setVideoPath(file);
    }

    public TextureView.SurfaceTextureListener getSurfaceTextureListener() {
        return mSurfaceTextureListener;
    }
    public void setVideoPath(File file) {
        setVideoUri(Uri.fromFile(file));
    }
    /**
     * Replaces the URI and reopens at once. This releases any current player but keeps the target
     * state.
     */
    public void setVideoUri(Uri uri) {
        Log.e(TAG, "[debugvideo setVideoUri] " + mTag + " " + uri);
        mUri = uri;
        openVideo();
    }

    /**
     * Any non-playback state except SEEKING rebuilds the player. openVideo still returns early if
     * the surface has not come back yet.
     */
    public void onResume() {
        // A seek in flight keeps its player; the seek-complete listener starts it if the target is
        // PLAYING.
        if (!isInPlaybackState() && mCurrentState != STATE_SEEKING) {
            Log.e(TAG, "[debugvideo onResume !isInPlaybackState] " + mTag);
            openVideo();
        } else {
            if (mTargetState == STATE_PLAYING) {
                Log.e(TAG, "[debugvideo onResume isInPlaybackState] " + mTag);
                start();
            }
        }
    }

    /**
     * pause() sets the target to PAUSED, so PLAYING is put back afterwards. onResume then restarts
     * playback only if it was playing when paused.
     */
    public void onPause() {
        Log.e(TAG, "[debugvideo onPause] " + mTag);
        if (mCurrentState == STATE_PLAYING) {
            pause();
            Log.e(TAG, "[debugvideo onPause] " + mTag);
            mTargetState = STATE_PLAYING;
        }
    }
    /**
     * Preparation is asynchronous. The state is PREPARING until the prepared or error listener
     * changes it.
     */
    private void openVideo() {
        Log.e(TAG, "[debugvideo openVideo] " + mTag + " " + mUri);
        if (mUri == null || mSurface == null || mAppContext == null) {
            // not ready for playback just yet, will try again later
            return;
        }
        // we shouldn't clear the target state, because somebody might have
        // called start() previously

        release(false);

        try {
            IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            // With auto-start off, the prepared listener decides whether to play based on the
            // target state.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "http-detect-range-support", 1);

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "min-frames", 100);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek",1);

            // Limits which protocols the player may open for this source.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "rtmp,crypto,file,http,https,tcp,tls,udp");
            ijkMediaPlayer.setVolume(1, 1);
            // Codec flags are fixed when the player is built, so setEnableMediaCodec(boolean)
            // affects only players created later.
            setEnableMediaCodec(ijkMediaPlayer, mEnableMediaCodec);
            mMediaPlayer = ijkMediaPlayer;




            // Listeners are attached before setDataSource and prepareAsync so that no callback
            // from this player is missed.
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setDataSource(mAppContext, mUri);
            mMediaPlayer.setSurface(mSurface);
            // Before API 21 the audio stream type is set explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mMediaPlayer.prepareAsync();
            // we don't set the target state here either, but preserve the
            // target state that was there before.
            mCurrentState = STATE_PREPARING;
            Log.e(TAG, "[debugvideo set preparing] " + mTag);
        } catch (Exception ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            // Any failure while building or preparing sets ERROR and calls the internal error
            // listener directly, so the caller's error listener still fires.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }


    /*
     * release the media player in any state
     */
    private void release(boolean cleartargetstate) {
        Log.e(TAG, "[debugvideo release] " + mTag);
        // Does nothing when no player exists. Otherwise it resets and releases the player and
        // drops to IDLE, and the target is cleared only on request. openVideo passes false so that
        // a pending PLAYING survives the reopen.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }

        }
    }
    /**
     * True for PREPARED, PLAYING, PAUSED, STOP, PLAYBACK_COMPLETED and SEEKED with a player
     * present.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING && mCurrentState != STATE_SEEKING);
    }

    /**
     * When ready, it seeks now and enters SEEKING. Otherwise the position is stored for the
     * prepared or seek-complete listener, and a stored 0 counts as no pending seek.
     */
    @SuppressLint("WrongConstant")
    public void seekTo(long msec) {
        Log.e(TAG, "seekTo in video play controller" + msec);
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mCurrentState = STATE_SEEKING;
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Early returns set their own target or keep PLAYING. Every other path ends by setting the
     * target to PLAYING.
     */
    public void start() {
        if (isInPlaybackState()) {
            if (mCurrentState == STATE_PLAYING) {
                Log.e(TAG, "[debugvideo start called, duplicate] " + mTag);
                return;
            } else if (mCurrentState == STATE_SEEKING) {
                Log.e(TAG, "[debugvideo start called, abort] " + mTag + "currentState is SEEKING");
                mTargetState = STATE_PLAYING;
                return;
            } else if (mCurrentState == STATE_STOP) {
                // A stopped player must be prepared again; the prepared listener starts it.
                openVideo();
                mTargetState = STATE_PLAYING;
                return;
            }
            Log.e(TAG, "[debugvideo start called] " + mTag + " mCurrentState:" + mCurrentState);
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            // Clears any earlier progress chain before scheduling a new one, so only one chain
            // runs at a time.
            disposeProgress();
            if (mOnProgressStateListener != null) {
                mOnProgressStateListener.onStart(mMediaPlayer.getCurrentPosition());
                mEnableProgress = true;
                // The first tick comes after 1000 ms, then one every 500 ms. The chain ends itself
                // once the player stops playing or leaves the playback state.
                mProgressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mEnableProgress) {
                            if (mOnProgressStateListener != null && isInPlaybackState() && mMediaPlayer.isPlaying()) {
                                mCurrentPlayPosition = mMediaPlayer.getCurrentPosition();
                                mOnProgressStateListener.onProgressing(mMediaPlayer.getCurrentPosition());
                                mProgressHandler.postDelayed(this, 500);
                            } else {
                                disposeProgress();
                            }
                        }
                    }
                }, 1000);
            }
        } else if (mCurrentState == STATE_IDLE || mCurrentState == STATE_PREPARING || mCurrentState == STATE_SEEKING) {
            // Not ready yet: only the target is recorded, and the prepared or seek-complete
            // listener starts playback.
            Log.e(TAG, "[debugvideo video start called but currentstate is] " + mTag + "," + mCurrentState);
        } else if (mCurrentState == STATE_ERROR) {
            Log.e(TAG, "[debugvideo video start called but currentstate is:] " + mTag + "," + mCurrentState);
            mMediaPlayer.reset();
            // Reopening leaves the state at PREPARING, so the seek below is stored and issued once
            // preparation finishes.
            setVideoUri(mUri);
            seekTo(mCurrentPlayPosition);
            Log.e(TAG, "resume player ");
        }

        mTargetState = STATE_PLAYING;

    }

    /**
     * Stops the player and clears saved positions only when it is ready. It always reports onStop
     * and sets the target to STOP so that a later prepare does not auto-play.
     */
    public void stop() {
        disposeProgress();
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
            mCurrentState = STATE_STOP;
            cleanPosition();
        }
        if (mOnProgressStateListener != null) {
            mOnProgressStateListener.onStop();
        }
        mTargetState = STATE_STOP;
    }

    /**
     * The target becomes PAUSED even if nothing was playing, which stops a pending prepare or seek
     * from starting playback.
     */
    public void pause() {
        disposeProgress();
        // A seek in flight does not stop playback, so the player is paused then too.
        if (isInPlaybackState() || mCurrentState == STATE_SEEKING) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
                if (mOnProgressStateListener != null) {
                    mOnProgressStateListener.onPause(mMediaPlayer.getCurrentPosition());

                }
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Does nothing while the player is not ready.
     */
    public void togglePlay() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        }
    }
    /**
     * While playing, it pauses and clears the saved positions. cleanPosition does not move the
     * player itself.
     */
    public void toggleReplay() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                pause();
                cleanPosition();
            } else {
                start();
            }
        }

    }

    /**
     * Returns the last buffered percent only while a player exists.
     */
    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, which is only
     * used for progress.
     */
    private void disposeProgress() {
        mEnableProgress = false;
        mProgressHandler.removeCallbacksAndMessages(null);
    }





    public interface OnProgressStateListener {
        void onStart(long position);

        void onPause(long position);

        void onStop();

        void onProgressing(long position);

        void onCompletion();
    }

    /**
     * Clears both positions that the prepared listener would otherwise seek to.
     */
    public void cleanPosition() {
        mLastPlayPosition = 0L;
        mSeekWhenPrepared = 0;
    }

    public void setEnableSeekLastPlayPosition(boolean enableSeekLastPlayPosition) {
        mEnableSeekLastPlayPosition = enableSeekLastPlayPosition;
    }

    public void setEnableLooping(boolean enableLooping) {
        mEnableLooping = enableLooping;
    }

    /**
     * Applies only to the current player. openVideo sets each new player to full volume, so mute
     * does not survive a reopen.
     */
    public void setMute(boolean isMute) {
        if (mMediaPlayer != null) {
            if (isMute) {
                mMediaPlayer.setVolume(0.0f, 0.0f);
            } else {
                mMediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    /**
     * One flag turns all three mediacodec options on or off together.
     */
    private void setEnableMediaCodec(IjkMediaPlayer ijkMediaPlayer, boolean isEnable) {
        int value = isEnable ? 1 : 0;
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", value);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", value);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", value);
    }

    public void setEnableMediaCodec(boolean enableMediaCodec) {
        this.mEnableMediaCodec = enableMediaCodec;
    }

}
