package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.*;
import audio.AudioUtil;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import org.cocos2dx.javascript.file.LocalFilesystemURL;
import org.cocos2dx.javascript.localserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** PCM recording, cdvfile URLs, the local asset server. */
@RunWith(RobolectricTestRunner.class)
public class LocalPartsTest {
    @Test
    public void pcmFileHoldsWhatMicGave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        byte[] pcm = {1, 2, 3, -4, 5, 6};
        java.util.concurrent.atomic.AtomicInteger reads = new java.util.concurrent.atomic.AtomicInteger();
        // The source returns the six bytes on the first read and 0 on every later read, so the
        // file must hold exactly those bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                if (reads.getAndIncrement() > 0) return 0;
                System.arraycopy(pcm, 0, b, off, pcm.length);
                return pcm.length;
            }
        });
        AudioUtil u = AudioUtil.getInstance();
        File plain = new File(app.getFilesDir(), "plain");
        plain.createNewFile();
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // The folder given here is a regular file, so nothing can be written under it.
        u.setSaveFile(plain.getPath(), "a.pcm");
        u.startRecord();
        u.recordData();
        // Recording runs on another thread. 300 ms gives it time to reach the unwritable folder
        // before stopping.
        Thread.sleep(300);
        u.stopRecord();
        Thread.setDefaultUncaughtExceptionHandler(h);
        assertEquals(java.util.Arrays.asList(), crashes);
        // Reset, so the second recording again gets the six bytes on its first read.
        reads.set(0);
        File f = new File(app.getFilesDir(), "rec/a.pcm");
        u.setSaveFile(f.getParent(), "a.pcm");
        u.startRecord();
        u.recordData();
        // A second read shows that the one read with data has finished, so stopping now loses
        // nothing.
        until(() -> reads.get() > 1);
        u.stopRecord();
        // Data may reach the file after stopRecord returns, so the test waits until the file has
        // content.
        until(() -> f.length() > 0);
        assertArrayEquals(pcm, Files.readAllBytes(f.toPath()));
    }

    static void until(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    static String fs(String url) {
        LocalFilesystemURL u = LocalFilesystemURL.parse(url);
        // Returns null when parse rejects the URL; otherwise, for example, "persistent /a/b.txt
        // false".
        return u == null ? null : u.fsName + " " + u.path + " " + u.isDirectory;
    }

    @Test
    public void cdvfileUrls() {
        assertEquals("persistent /a/b.txt false", fs("cdvfile://localhost/persistent/a/b.txt"));
        assertEquals("temporary /d/ true", fs("cdvfile://localhost/temporary/d/"));
        // Only cdvfile URLs with a path after the filesystem name parse.
        assertNull(fs("file:///persistent/a.txt"));
        assertNull(fs("cdvfile://localhost/persistent"));
    }

    /**
     * Every method of this proxy returns the Uri, so only getUrl may be called on it.
     */
    static WebResourceRequest req(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    static void served(String body, String type, WebResourceResponse r) throws Exception {
        assertEquals(type, r.getMimeType());
        assertEquals(body, new String(r.getData().readAllBytes(), "UTF-8"));
    }

    @Test
    public void webViewServedFromAssetsWww() throws Exception {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        WebView w = new WebView(act);
        w.setWebViewClient(new MyWebViewClient());
        WebViewClient c = shadowOf(w).getWebViewClient();
        String www = "http://localhost/www";
        served("<p>hi</p>", "text/html", c.shouldInterceptRequest(w, req(www + "/index.html")));
        // The String overload is served as well. The MIME type follows the file extension.
        served("go()", "application/javascript", c.shouldInterceptRequest(w, www + "/js/app.js"));
        // Other hosts and missing assets give null, which leaves the WebView to load them itself.
        assertNull(c.shouldInterceptRequest(w, "http://example.com/www/index.html"));
        assertNull(c.shouldInterceptRequest(w, req(www + "/none.html")));
    }
}
