// Stand-in for IjkPlayer's IjkMediaPlayer: reads duration and frame size from the MP4 header with
// isoparser, then "plays" on SystemClock, reporting through the main looper. Nothing is decoded.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.tools.Path;

import java.net.URL;
import java.nio.channels.Channels;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652; // fourcc "RV32"

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mSource;
    private boolean mPrepared, mLooping;
    private long mDuration, mPos, mStartedAt = -1;
    private int mWidth, mHeight;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    private OnVideoSizeChangedListener mOnSizeChanged;
    private OnSeekCompleteListener mOnSeekComplete;
    /**
     * Playback ends when a timer fires after the remaining time. With looping set, it rewinds to
     * zero and restarts the clock rather than decoding again.
     */
    private final Runnable mEnd = () -> {
        mPos = mDuration;
        mStartedAt = -1;
        if (mLooping) {
            start();
        } else if (mOnCompletion != null) {
            mOnCompletion.onCompletion(this);
        }
    };

    public void setOption(int category, String name, long value) { setOption(category, name, "" + value); }
    /**
     * Options are only logged, whereas the real player hands them to its native core to tune
     * demuxing, decoding and playback.
     */
    public void setOption(int category, String name, String value) { Log.d(TAG, "option " + name + "=" + value); }

    @Override public void setDataSource(Context context, Uri uri) { setDataSource(uri.toString()); }

    @Override public void setDataSource(String path) { mSource = path; }

    @Override
    public void prepareAsync() {
        String src = mSource;
        // The real player probes in its native core and accepts any format its demuxer knows. This
        // one reads only MP4 boxes, on the main looper, and a source without a readable moov/mvhd
        // box ends in the error path.
        mHandler.post(() -> {
            // file://, http(s):// sources are streamed; anything else is a file path.
            try (IsoFile iso = src.contains("://")
                    ? new IsoFile(Channels.newChannel(new URL(src).openStream())) : new IsoFile(src)) {
                MovieHeaderBox mvhd = Path.getPath(iso, "moov/mvhd");
                mDuration = mvhd.getDuration() * 1000 / mvhd.getTimescale();
                for (TrackHeaderBox tkhd : Path.<TrackHeaderBox>getPaths(iso, "moov/trak/tkhd")) {
                    if (mWidth == 0 && tkhd.getWidth() > 0) {
                        mWidth = (int) tkhd.getWidth();
                        mHeight = (int) tkhd.getHeight();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + src, e);
                if ((mOnError == null || !mOnError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO))
                        && mOnCompletion != null) {
                    mOnCompletion.onCompletion(this);
                }
                return;
            }
            mPrepared = true;
            // Size is reported once, from the first track header that has a width, with sample
            // aspect 0/0, rather than from decoded frames.
            if (mOnSizeChanged != null) mOnSizeChanged.onVideoSizeChanged(this, mWidth, mHeight, 0, 0);
            if (mOnPrepared != null) mOnPrepared.onPrepared(this);
        });
    }

    private void run() {
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.postDelayed(mEnd, mDuration - mPos);
    }

    @Override
    public void start() {
        if (!mPrepared || isPlaying()) return;
        if (mPos >= mDuration) mPos = 0;
        run();
    }

    @Override
    public void pause() {
        mPos = getCurrentPosition();
        mStartedAt = -1;
        mHandler.removeCallbacks(mEnd);
    }

    @Override
    public void stop() {
        pause();
        mPrepared = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reset() {
        stop();
        mSource = null;
        mDuration = mPos = mWidth = mHeight = 0;
    }

    @Override public void release() { reset(); }

    @Override
    public void seekTo(long msec) {
        boolean playing = isPlaying();
        pause();
        mPos = Math.max(0, Math.min(msec, mDuration));
        if (playing) run();
        mHandler.post(() -> {
            if (mOnSeekComplete != null) mOnSeekComplete.onSeekComplete(this);
        });
    }

    @Override public boolean isPlaying() { return mStartedAt >= 0; }

    @Override
    public long getCurrentPosition() {
        return mStartedAt < 0 ? mPos : Math.min(mDuration, mPos + SystemClock.uptimeMillis() - mStartedAt);
    }

    @Override public long getDuration() { return mDuration; }
    @Override public int getVideoWidth() { return mWidth; }
    @Override public int getVideoHeight() { return mHeight; }
    /**
     * Volume is logged, not applied.
     */
    @Override public void setVolume(float left, float right) { Log.d(TAG, "volume " + left + "/" + right); }
    @Override public void setLooping(boolean looping) { mLooping = looping; }
    // Nothing is drawn or heard: surface, display and stream type are taken and dropped.
    @Override public void setDisplay(SurfaceHolder holder) { }
    @Override public void setSurface(Surface surface) { }
    @Override public void setAudioStreamType(int streamType) { }
    @Override public void setOnPreparedListener(OnPreparedListener l) { mOnPrepared = l; }
    @Override public void setOnCompletionListener(OnCompletionListener l) { mOnCompletion = l; }
    @Override public void setOnErrorListener(OnErrorListener l) { mOnError = l; }
    // No buffering or info events are produced here.
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { }
    @Override public void setOnInfoListener(OnInfoListener l) { }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { mOnSizeChanged = l; }
    @Override public void setOnSeekCompleteListener(OnSeekCompleteListener l) { mOnSeekComplete = l; }
}
