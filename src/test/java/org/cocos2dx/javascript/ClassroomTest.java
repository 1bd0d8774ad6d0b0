/*
 * Robolectric tests of entering the classroom from the lobby, the classroom activity's video and
 * lifecycle wiring, and PermissionTool. Messages to the page are checked through the
 * Cocos2dxJsBridge log, whose entries take the window.handleNativeMessage form that msg builds,
 * read after the main looper idles so posted work has run.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine.EngineView;
import org.cocos2dx.javascript.replay.VideoView;
import org.cocos2dx.javascript.replay.VideoViewManager;
import org.cocos2dx.lib.ResizeLayout;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import java.util.ArrayList;
import java.util.List;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The classroom: entering it from the lobby, its start, PermissionTool. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    static List<String> logs(String tag) {
        // Idling first runs work posted to the main thread, such as UI-thread script calls, so
        // their log entries exist.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) r.add(i.msg);
        return r;
    }

    static String msg(String s) {
        return "window.handleNativeMessage(" + s + ")";
    }

    /**
     * Sets the shadow application's microphone permission before PermissionTool reads it.
     */
    static void mic(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO); else shadowOf(app).denyPermissions(RECORD_AUDIO);
    }

    @Test
    public void enterClassroomStartsAppActivityAndFinishesLobby() throws Exception {
        MXCordovaActivity lobby = Robolectric.buildActivity(MXCordovaActivity.class).setup().get();
        // The lobby's web view is found by view id 100, and the CordovaBridge plugin is taken from
        // its plugin manager.
        CordovaWebView web = ((EngineView) lobby.findViewById(100)).getCordovaWebView();
        CordovaPlugin bridge = web.getPluginManager().getPlugin("CordovaBridge");
        // enter-classroom with empty arguments is expected to start AppActivity and finish the
        // lobby once the main looper has run.
        bridge.execute("enter-classroom", new JSONArray(), new CallbackContext("c1", web));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(lobby).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void classroomHostsVideosPermissionMessagesAndLifecycle() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity a = c.get();
        VideoViewManager.createVideo("cls-v1");
        // AppActivity hands mFrameLayout to VideoViewManager.init, and the new VideoView is
        // expected as the last child of that layout, which is the content view's first child.
        ResizeLayout layout = (ResizeLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof VideoView);
        mic(true);
        PermissionTool.checkAudioPermission(a);
        // A granted microphone is expected to report state '1'.
        assertTrue(logs("Cocos2dxJsBridge").contains(msg("{type:'permission-state', tag:'mic', state:'1'}")));
        // Pausing and resuming go through VideoViewManager.onPause and onResume, which are
        // expected to log each video's id.
        c.pause().resume();
        List<String> v = logs("VideoPlayController");
        assertTrue(v.contains("[debugvideo onPause] cls-v1"));
        assertTrue(v.stream().anyMatch(s -> s.startsWith("[debugvideo onResume") && s.endsWith("cls-v1")));
    }

    @Test
    public void permissionToolMicStateMuteAndSettings() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        mic(false);
        assertEquals(PERMISSION_DENIED, PermissionTool.checkSelfPermission(a, RECORD_AUDIO));
        PermissionTool.checkAudioPermission(a);
        mic(true);
        assertEquals(PERMISSION_GRANTED, PermissionTool.checkSelfPermission(a, RECORD_AUDIO));
        PermissionTool.checkAudioPermission(a);
        List<String> js = logs("Cocos2dxJsBridge");
        // Denied then granted gives state '0' then '1' as the last two messages.
        assertEquals(msg("{type:'permission-state', tag:'mic', state:'0'}"), js.get(js.size() - 2));
        assertEquals(msg("{type:'permission-state', tag:'mic', state:'1'}"), js.get(js.size() - 1));
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        PermissionTool.checkMute(a);
        // A nonzero music volume sends nothing, so the log is unchanged; at volume 0 the page is
        // asked to turn the volume up.
        assertEquals(js, logs("Cocos2dxJsBridge"));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        PermissionTool.checkMute(a);
        js = logs("Cocos2dxJsBridge");
        assertEquals(msg("{type:'open-volume-please'}"), js.get(js.size() - 1));
        // Opening settings is expected to start the app-details screen with a package: URI for
        // this app.
        PermissionTool.gotoApplicationSetting(a);
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
        assertEquals("package:" + a.getPackageName(), s.getDataString());
    }
}
