/*
 * Drives the lobby through the real MXCordovaActivity under Robolectric. Each test builds a fresh
 * activity in start and calls plugin actions through run. run executes the plugin found by service
 * name with a JSON argument array and a recording callback, drains the main looper, and returns
 * status and message as one string. Effects on the page are read from the shadow WebView: its last
 * loaded URL, and its last evaluated JavaScript, which carries the messages sent to
 * window.handleNativeMessage.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lobby through the running MXCordovaActivity and the plugins Cordova made from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * B is the bridge's service name. LOBBY is the page the activity loads at start, as lobbyStart
     * asserts.
     */
    static final String B = "CordovaBridge", LOBBY = "file:///android_asset/www/index.html";
    ActivityController<MXCordovaActivity> ctl;
    MXCordovaActivity act;
    /**
     * Holds the callback of the latest run, so a test can read results that arrive later, such as
     * a permission answer.
     */
    Cb last;

    /**
     * Keeps only the newest result as status name plus message; for example, status OK with
     * message one becomes "OK one".
     */
    static class Cb extends CallbackContext {
        String r;
        /**
         * sendPluginResult is overridden without calling super, so the null web view is never
         * used.
         */
        Cb() { super("t", null); }
        @Override public void sendPluginResult(PluginResult p) { r = PluginResult.Status.values()[p.getStatus()] + " " + p.getStrMessage(); }
    }

    @Before public void start() {
        // setup takes the activity through create, start, resume and visible, so the plugins and
        // the page load start as they would on a device.
        ctl = Robolectric.buildActivity(MXCordovaActivity.class).setup();
        act = ctl.get();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    CordovaWebView view() { return ((CordovaWebViewEngine.EngineView) act.findViewById(100)).getCordovaWebView(); }

    String js() { return shadowOf((WebView) view().getView()).getLastEvaluatedJavascript(); }

    String url() { return shadowOf((WebView) view().getView()).getLastLoadedUrl(); }

    static String msg(String m) { return "window.handleNativeMessage(" + m + ")"; }

    /**
     * Idles before reading last.r, so results posted to the main looper count. If execute returns
     * false, the string starts with "false ". If no result was sent, r is null, which makes run
     * return null for a handled action.
     */
    String run(String plugin, String action, Object... args) throws Exception {
        last = new Cb();
        // The arguments become the JSONArray in the order given, as Cordova would pass them from
        // JavaScript.
        boolean ok = view().getPluginManager().getPlugin(plugin).execute(action, new JSONArray(Arrays.asList(args)), last);
        idle();
        return ok ? last.r : "false " + last.r;
    }

    /**
     * Polls c every 20 ms while draining the main looper, and fails after 5 seconds. This suits
     * work that runs on other threads and posts back.
     */
    static void until(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean(); idle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test public void lobbyStart() {
        assertTrue(view().getEngine() instanceof IonicWebViewEngine);
        assertEquals(CordovaBridge.class, view().getPluginManager().getPlugin(B).getClass());
        assertEquals(ToastPlugins.class, view().getPluginManager().getPlugin("ToastPlugins").getClass());
        assertEquals(LOBBY, url());
        // The decor view must have the hide-navigation flag set once setup is done.
        assertTrue((act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertFalse(shadowOf(act).isTaskMovedToBack());
        // With cdvStartInBackground set to true, a second activity must move its task to the back
        // instead of showing.
        Intent bg = new Intent(act, MXCordovaActivity.class).putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(Robolectric.buildActivity(MXCordovaActivity.class, bg).setup().get()).isTaskMovedToBack());
    }

    @Test public void fileActions() throws Exception {
        String dir = act.getFilesDir() + "/j2", a = dir + "/a.txt", nested = dir + "/x/y", b = nested + "/b.txt";
        assertEquals("OK create folder success", run(B, "create-folder", nested));
        assertTrue(new File(nested).isDirectory());
        assertEquals("OK OK", run(B, "write-content", a, "one"));
        run(B, "write-content", b, "two\n2\n");
        assertEquals("OK one", run(B, "get-file-content", a));
        assertEquals("OK two\n2\n", run(B, "get-file-content", b));
        // Creating a folder under a regular file must fail.
        assertEquals("ERROR create folder error", run(B, "create-folder", a + "/z"));
        // write-content does not create missing parent folders, so a file in a missing folder
        // fails.
        assertEquals("ERROR write content failed", run(B, "write-content", dir + "/no/c.txt", "x"));
        assertEquals("OK if exists file = true", run(B, "if-exists", b));
        run(B, "unlink", a);
        assertFalse(new File(a).exists());
        // unlink also removes a folder that still holds x/y/b.txt.
        assertEquals("OK unlink folder over", run(B, "unlink", dir));
        assertFalse(new File(dir).exists());
        // if-exists answers with ERROR status once the path is gone.
        assertEquals("ERROR if exists file = false", run(B, "if-exists", b));
        // Reading a missing file gives OK with an empty message, not an error.
        assertEquals("OK ", run(B, "get-file-content", a));
    }

    @Test public void pageNavigation() throws Exception {
        String info = "{\"id\":\"h 1\"}";
        assertEquals("OK OK", run(B, "set-homework-info", info));
        // set-homework-info forwards the info to the page as one quoted JSON string.
        assertEquals(msg("{type:'homework-info', info:" + JSONObject.quote(info) + "}"), js());
        run(B, "enter-homework", info);
        // enter-homework loads homework.html with the info URL-encoded in the fragment. For
        // example, the space in "h 1" becomes %20.
        assertEquals("file:///android_asset/www/homework.html#%7B%22id%22%3A%22h%201%22%7D", url());
        run(B, "enter-lobby");
        assertEquals(LOBBY, url());
    }

    @Test public void courseInfo() throws Exception {
        // The arguments "1" and "0" turn square mode on and wide mode off, as the next lines
        // check.
        assertEquals("OK set token success!", run(B, "set-course-info", "course-j5", "1", "0"));
        assertEquals("course-j5", CordovaBridge.getCourseInfo());
        assertTrue(CordovaBridge.getSquareMode());
        assertFalse(CordovaBridge.getWideMode());
    }

    @Test public void permissions() throws Exception {
        shadowOf(act.getApplication()).grantPermissions(CAMERA);
        shadowOf(act.getApplication()).denyPermissions(RECORD_AUDIO);
        assertEquals("OK 1", run(B, "check-permission", "camera"));
        assertEquals("OK 0", run(B, "check-permission", "audio"));
        // request-permission sends no result until the answer comes, so run returns null.
        assertNull(run(B, "request-permission", "audio"));
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        // Answers request code 0x10 with grant result 0, meaning granted. The bridge reports "OK
        // 1" on the callback kept in last.
        act.onRequestPermissionsResult(0x10, new String[]{RECORD_AUDIO}, new int[]{0});
        assertEquals("OK 1", last.r);
        run(B, "request-permission", "camera");
        // A grant result of -1, meaning denied, is reported as "OK 0".
        act.onRequestPermissionsResult(0x10, new String[]{CAMERA}, new int[]{-1});
        assertEquals("OK 0", last.r);
        run(B, "goto-settings");
        // goto-settings must open this app's details screen in the system settings.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + act.getPackageName(), i.getDataString());
    }

    @Test public void micVolume() throws Exception {
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        // Recording runs on other threads, where a crash would not fail the test. The default
        // handler collects such crashes instead, and the list must be empty at the end.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            assertEquals("OK success", run(B, "start-record"));
            until(() -> js() != null && js().contains("type:'mic-volume'"));
            // Starting while already recording must restart. The log count taken here has to grow
            // by more than two entries, which shows the new recording keeps logging.
            run(B, "start-record");
            int restarted = ShadowLog.getLogsForTag("AudioRecordUtil").size();
            until(() -> ShadowLog.getLogsForTag("AudioRecordUtil").size() > restarted + 2);
            run(B, "stop-record");
            // The log count taken 250 ms after stop must stay the same for another 250 ms, so no
            // recording thread is still logging.
            Thread.sleep(250);
            int n = ShadowLog.getLogsForTag("AudioRecordUtil").size();
            Thread.sleep(250);
            assertEquals(n, ShadowLog.getLogsForTag("AudioRecordUtil").size());
        } finally {
            // Restored in finally, so a failure here does not leave the collecting handler in
            // place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(h);
        }
        assertEquals(Arrays.asList(), crashes);
    }

    @Test public void appInfoAndLog() throws Exception {
        assertEquals("OK 2", run(B, "get-native-version"));
        assertEquals("OK 1.0.3", run(B, "get-package-version"));
        assertEquals("OK 1", run(B, "init-sentry"));
        // log wraps each of its six arguments in 【】 and joins them into one message under tag
        // CordovaPlugin.
        assertEquals("OK 1", run(B, "log", "a8", "b", "c", "d", "e", "f"));
        assertTrue(ShadowLog.getLogsForTag("CordovaPlugin").stream().anyMatch(l -> l.msg.equals("【a8】【b】【c】【d】【e】【f】")));
    }

    @Test public void toast() throws Exception {
        assertEquals("OK OK", run("ToastPlugins", "showToast", new JSONObject().put("text", "t1")));
        Toast first = ShadowToast.getLatestToast();
        assertEquals("t1", ShadowToast.getTextOfLatestToast());
        run("ToastPlugins", "showToast", new JSONObject().put("text", "t2"));
        assertEquals("t2", ShadowToast.getTextOfLatestToast());
        // Showing a second toast must cancel the first.
        assertTrue(shadowOf(first).isCancelled());
        // A missing text makes execute return false with an error status. An unknown action such
        // as hide does the same.
        assertEquals("false ERROR toast显示异常", run("ToastPlugins", "showToast", new JSONObject()));
        assertEquals("false ERROR 方法异常", run("ToastPlugins", "hide"));
    }

    @Test public void photoAndResume() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The test writes a 4x3 JPEG to tmp_homework.jpg in the files dir, where the activity
        // reads the photo for request 10101.
        File f = new File(act.getFilesDir(), "tmp_homework.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        // A cancelled result for 10101 only tells the page to resume.
        shadowOf(act).callOnActivityResult(10101, MXCordovaActivity.RESULT_CANCELED, null);
        idle();
        assertEquals(msg("{type:'resume'}"), js());
        shadowOf(act).callOnActivityResult(10101, MXCordovaActivity.RESULT_OK, null);
        idle();
        // On OK, the page gets the file's exact bytes in Base64.
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
        assertEquals(msg("{type:'photo', base64:" + JSONObject.quote(b64) + "}"), js());
        // Pausing and resuming the activity also sends the resume message.
        ctl.pause().resume();
        idle();
        assertEquals(msg("{type:'resume'}"), js());
        int[] pluginGot = {0};
        // A plugin set as the activity result callback must receive request codes the activity
        // does not handle itself, such as 42.
        view().getPluginManager().getPlugin(B).cordova.setActivityResultCallback(new CordovaPlugin() {
            @Override public void onActivityResult(int request, int result, Intent data) { pluginGot[0] = request; }
        });
        shadowOf(act).callOnActivityResult(42, MXCordovaActivity.RESULT_OK, null);
        assertEquals(42, pluginGot[0]);
        byte[] jpg = Base64.getDecoder().decode(MXCordovaActivity.bitmapToBase64(bmp));
        // bitmapToBase64 must produce a JPEG. Its second byte must be D8 of the FF D8 start
        // marker, and it must decode back to a height of 3.
        assertEquals(0xD8, jpg[1] & 0xFF);
        assertEquals(3, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getHeight());
    }
}
