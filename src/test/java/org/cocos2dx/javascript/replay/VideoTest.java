/*
 * Exercises video playback at three levels. The first is the static tag functions of
 * VideoViewManager, which add TextureViews to the activity root and report events as game messages
 * found in the Cocos2dxJsBridge log. The second is a VideoPlayer over an IjkMediaPlayer, whose
 * volume lines lastVolume reads from the log. The third is VideoPlayController's states. Test
 * videos are tiny MP4 files made by mp4. Time moves only through run, and surfaces appear only
 * when surface hands them over.
 */
package org.cocos2dx.javascript.replay;

import static org.cocos2dx.javascript.replay.VideoPlayController.*;
import static org.cocos2dx.javascript.replay.VideoViewManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.iso14496.part12.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Videos: tags to game messages, the VideoPlayer view, VideoPlayController's branches. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Writes only a moov box with a movie header and one track header. Timescale 1000 makes the
     * duration ms milliseconds: for example, 4700 gives 4.7 s, which canplay reports as '4'.
     */
    static String mp4(String name, long ms) throws Exception {
        File f = new File(app().getCacheDir(), name);
        MovieBox moov = new MovieBox(); MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date()); mvhd.setModificationTime(new Date()); mvhd.setTimescale(1000); mvhd.setDuration(ms); moov.addBox(mvhd);
        TrackHeaderBox tkhd = new TrackHeaderBox(); tkhd.setCreationTime(new Date()); tkhd.setModificationTime(new Date()); tkhd.setWidth(320); tkhd.setHeight(240);
        TrackBox trak = new TrackBox(); trak.addBox(tkhd); moov.addBox(trak);
        try (FileOutputStream out = new FileOutputStream(f)) { moov.getBox(out.getChannel()); }
        return f.getPath();
    }

    /**
     * idleFor advances the main looper clock by ms and runs what falls due, so playback progress
     * follows simulated time, not wall time.
     */
    static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Hands the listener a new 320x240 SurfaceTexture, as if the view's surface had appeared.
     */
    static void surface(TextureView.SurfaceTextureListener l) { l.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240); }

    static List<String> log(String tag) { return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).collect(Collectors.toList()); }

    /**
     * Collects the bridge log lines that name this uid and requires each part to appear in them.
     * With no parts, it requires that no such lines exist.
     */
    static void has(String tag, String... parts) {
        String game = log("Cocos2dxJsBridge").stream().filter(m -> m.contains("uid:'" + tag + "'")).collect(Collectors.joining("\n"));
        if (parts.length == 0) assertEquals("", game);
        for (String p : parts) assertTrue(game + " lacks " + p, game.contains(p));
    }

    /**
     * Returns the newest IjkMediaPlayer log line, which the tests expect to be a volume line such
     * as "volume 1.0/1.0".
     */
    static String lastVolume() { List<String> l = log("IjkMediaPlayer"); return l.get(l.size() - 1); }

    static VideoPlayController controller(String path) {
        VideoPlayController c = new VideoPlayController();
        // The controller gets tag c and its source before the surface is supplied.
        c.setContext(app()); c.setTag("c"); c.setVideoSource(path); surface(c.getSurfaceTextureListener());
        return c;
    }

    @Test
    public void videosByTag() throws Exception {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        // Tags carry a nanoTime suffix because the VideoViewManager functions are static.
        String n = "" + System.nanoTime(), a = "a" + n, b = "b" + n, c = "c" + n, x = "x" + n;
        TextureView[] v = new TextureView[3];
        for (int i = 0; i < 3; i++) {
            createVideo(new String[]{a, b, c}[i]);
            // Each new video's TextureView is taken as the root's last child.
            surface((v[i] = (TextureView) root.getChildAt(root.getChildCount() - 1)).getSurfaceTextureListener());
        }
        setSourceByTag(a, mp4("a.mp4", 4700));
        setUriByTag(b, "file://" + mp4("b.mp4", 2200));
        setSourceByTag(c, "/none/c.mp4");
        setSourceByTag(x, mp4("x.mp4", 1000));
        // No video was created for x, so every call on it must do nothing and send no message.
        setUriByTag(x, "file:///none"); setRectByTag(x, 1, 1, 1, 1); playByTag(x); pauseByTag(x); seekByTag(x, 1);
        setMuteByTag(x, "1"); setVisibleByTag(x, "0"); playByTag(c);
        run(0);
        has(a, "{type:'canplay', uid:'" + a + "'}", "duration: '4'");
        has(b, "{type:'canplay', uid:'" + b + "'}", "duration: '2'");
        setRectByTag(a, 400, 300, 200, 100);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v[0].getLayoutParams();
        // The margin is the first two arguments minus half the width and half the height: 400-100
        // gives 300 and 300-50 gives 250.
        assertArrayEquals(new int[]{300, 250, 200, 100}, new int[]{p.leftMargin, p.topMargin, p.width, p.height});
        playByTag(a); playByTag(b);
        assertTrue(checkIsPlayingByTag(a));
        run(1000);
        // After 1000 ms of play, both videos report currentTime 1.
        has(a, "currentTime: 1}"); has(b, "currentTime: 1}");
        pauseByTag(a);
        assertFalse(checkIsPlayingByTag(a));
        // a seeks to 3 s while paused; then 1800 ms of play passes its 4.7 s end, so it reports 4
        // and end. b, playing since the start, ends at 2.2 s in the meantime.
        seekByTag(a, 3); run(1000); playByTag(a); run(1800);
        has(a, "currentTime: 4}", "{type:'end', uid:'" + a + "'}"); has(b, "{type:'end', uid:'" + b + "'}");
        setMuteByTag(a, "1"); assertEquals("volume 0.0/0.0", lastVolume());
        setMuteByTag(a, "0"); assertEquals("volume 1.0/1.0", lastVolume());
        // Hiding sets alpha to 0 and also mutes the player.
        setVisibleByTag(b, "0"); assertEquals(0f, v[1].getAlpha(), 0); assertEquals("volume 0.0/0.0", lastVolume());
        setVisibleByTag(b, "1"); assertEquals(1f, v[1].getAlpha(), 0);
        has(c); has(x);
        assertFalse(checkIsPlayingByTag(c) || checkIsPlayingByTag(x));
        int views = root.getChildCount();
        // createVideo on an existing tag replaces its view: the child count stays the same and the
        // old view is detached.
        createVideo(c);
        assertEquals(views, root.getChildCount());
        assertNull(v[2].getParent());
    }

    @Test
    public void playerPausesAndFollowsAudioFocus() throws Exception {
        VideoPlayer p = new VideoPlayer(app(), new ResizeLayout(app()));
        IMediaPlayer[] prepared = {null};
        p.setVideoListener(new VideoListener() {
            public void onPrepared(IMediaPlayer m) { prepared[0] = m; }
            public void onBufferingUpdate(IMediaPlayer m, int i) { }
            public void onInfo(IMediaPlayer m, int w, int e) { }
        });
        p.setDataSource(mp4("p.mp4", 5000)); run(0);
        assertSame(p.getMediaPlayer(), prepared[0]);
        p.start(); run(1000);
        assertTrue(p.isPlaying());
        p.pause(); run(1000);
        // The position stays at 1000 ms through another 1000 ms of pause.
        assertFalse(p.isPlaying()); assertEquals(1000, p.getCurrentPosition());
        ShadowAudioManager am = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        // start requested audio focus, and that request's listener drives the player below.
        AudioManager.OnAudioFocusChangeListener f = am.getLastAudioFocusRequest().listener;
        p.start();
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); assertFalse(p.isPlaying());
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertTrue(p.isPlaying());
        // Ducking lowers the volume to 0.1 on both channels.
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); assertEquals("volume 0.1/0.1", lastVolume());
        f.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Object granted = am.getLastAudioFocusRequest();
        p.stop(); p.start();
        // After stop, start must request focus again, which creates a new request object.
        assertNotSame(granted, am.getLastAudioFocusRequest());
        p.release();
        // release must abandon focus with the same listener.
        assertSame(f, am.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void controllerAppliesSeekAndStartOncePrepared() throws Exception {
        VideoPlayController c = controller(mp4("s.mp4", 6000));
        // The seek and the start arrive before the player is prepared. They are kept and applied
        // once it is, so 2000 plus 1000 ms of play gives 3000.
        c.seekTo(2000); c.start();
        assertEquals(STATE_PREPARING, c.getCurrentState());
        run(0); run(1000);
        assertEquals(STATE_PLAYING, c.getCurrentState());
        assertEquals(3000, c.getCurrentPosition());
    }

    @Test
    public void controllerPausesDuringSeekAndReopensAfterStop() throws Exception {
        VideoPlayController c = controller(mp4("p.mp4", 6000));
        c.start(); run(0);
        // Pausing right after a seek still ends at the seek target of 1000.
        c.seekTo(1000); c.pause(); run(1000);
        assertEquals(1000, c.getCurrentPosition());
        // After stop, start reopens from the beginning, so 2000 ms of play gives position 2000.
        c.stop(); c.start(); run(0); run(2000);
        assertEquals(STATE_PLAYING, c.getCurrentState());
        assertEquals(2000, c.getCurrentPosition());
    }

    @Test
    public void controllerErrorThenStartReopens() throws Exception {
        String path = mp4("e.mp4", 3000);
        // The file is deleted before the controller opens it, so preparing fails and the error
        // listener fires once.
        new File(path).delete();
        VideoPlayController c = controller(path);
        int[] errors = {0};
        // The listener always returns true, marking the error as handled.
        c.setOnErrorListener((m, what, extra) -> ++errors[0] > 0);
        run(0);
        assertEquals(1, errors[0]); assertEquals(STATE_ERROR, c.getCurrentState());
        // Recreating the file lets start reopen from the error state and reach playing.
        mp4("e.mp4", 3000); c.start(); run(0);
        assertEquals(STATE_PLAYING, c.getCurrentState());
    }
}
