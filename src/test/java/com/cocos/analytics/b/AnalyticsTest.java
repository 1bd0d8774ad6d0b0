/*
 * Robolectric tests of event upload against a local HttpServer that records each request body and
 * answers with a settable status. Setup runs once per process because CAAgent holds one instance.
 * Each test adds events, then calls until, which keeps running new e(q) until a condition on the
 * recorded bodies and f's row count holds.
 */
package com.cocos.analytics.b;

import static org.junit.Assert.*;

import com.cocos.analytics.CAAgent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics queue uploading to a 127.0.0.1 stand-in of the analytics service. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * posts and code are used from the server's handler threads, hence the copy-on-write list and
     * the volatile field.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    static volatile int code = 200;
    static a q;
    /**
     * A marker unique to each test, so counts ignore bodies from earlier tests.
     */
    final String p = "e" + System.nanoTime();

    static com.cocos.analytics.a.c ev(String n) {
        return new com.cocos.analytics.a.c() {
            public JSONObject b() {
                return new JSONObject(Collections.singletonMap("n", n));
            }
        };
    }

    @Before
    public void agent() throws Exception {
        if (CAAgent.isInited()) return;
        q = new a();
        q.a(ev("early"));
        new e(q).run();
        assertNull("a queue used before setup sends nothing", q.c);
        // Port 0 takes any free port; the handler replies with no body (length -1).
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            posts.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            x.sendResponseHeaders(code, -1);
            x.close();
        });
        s.start();
        CAAgent.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + s.getAddress().getPort() + "/up");
    }

    static int count(String s) {
        int n = 0;
        // Counts every occurrence across all bodies, overlapping ones included, because the search
        // resumes at i + 1.
        for (String b : posts) for (int i = b.indexOf(s); i >= 0; i = b.indexOf(s, i + 1)) n++;
        return n;
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        // Each failed check first asserts the 10-second deadline, then runs one more new e(q) and
        // sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            new e(q).run();
        }
    }

    @Test
    public void eventsUploadedOnceInOrder() throws Exception {
        for (int i = 1; i <= 3; i++) q.a(ev(p + i));
        until(() -> count(p) == 3 && f.c() == 0);
        assertTrue(String.join("", posts).matches("(?s).*" + p + "1.*" + p + "2.*" + p + "3.*"));
    }

    @Test
    public void failedUploadKeptUntilAccepted() throws Exception {
        // The 500 answer makes the event be posted and refused at least once. After code returns
        // to 200, a count of at least two means it was posted again and accepted.
        code = 500;
        q.a(ev(p));
        until(() -> count(p) > 0);
        q.c.get();
        org.json.JSONArray stored = new org.json.JSONArray();
        f.d(stored);
        assertTrue(stored.toString().contains(p));
        code = 200;
        until(() -> f.c() == 0);
        assertTrue(count(p) >= 2);
    }

    @Test
    public void heartbeatOnlyWhileEnabled() throws Exception {
        int n = count("heartbeat");
        q.c();
        new c(q).run();
        until(() -> count("heartbeat") == n + 1 && f.c() == 0);
        q.b();
        new c(q).run();
        new e(q).run();
        assertEquals(0, f.c());
        assertEquals(n + 1, count("heartbeat"));
    }
}
