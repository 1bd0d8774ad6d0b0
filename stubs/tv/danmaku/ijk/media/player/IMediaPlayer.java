// Stand-in for IjkPlayer's IMediaPlayer (native player, not rebuilt): the calls and listeners this
// project uses; IjkMediaPlayer implements it.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {
    void setDisplay(SurfaceHolder holder);
    void setSurface(Surface surface);
    void setDataSource(Context context, Uri uri) throws IOException;
    void setDataSource(String path) throws IOException;
    void prepareAsync();
    void start();
    void pause();
    void stop();
    void reset();
    void release();
    void seekTo(long msec);
    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();
    int getVideoWidth();
    int getVideoHeight();
    void setVolume(float left, float right);
    void setLooping(boolean looping);
    void setAudioStreamType(int streamType);
    void setOnPreparedListener(OnPreparedListener l);
    void setOnCompletionListener(OnCompletionListener l);
    void setOnErrorListener(OnErrorListener l);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener l);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);
    void setOnInfoListener(OnInfoListener l);
    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }
    interface OnBufferingUpdateListener { void onBufferingUpdate(IMediaPlayer mp, int percent); }
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
    interface OnSeekCompleteListener { void onSeekComplete(IMediaPlayer mp); }
}
