/*
 * Queues analytics events in memory as a JSON array and passes them on in the background. One
 * single-thread scheduler runs b every 30 seconds and c every 60 seconds. Adding an event appends
 * it and queues an immediate e check on that same thread. d() drains the array: it hands each
 * entry, as UTF-8 bytes under the key "userEvent", to the private a(key, event), then replaces the
 * array. The shared static lock guards the array between adders and the drain. f_2, set by c() and
 * cleared by b(), gates c's heartbeat.
 */
package com.cocos.analytics.b;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class a {

    /**
     * Runs both timers and every immediate check on one thread, so they never overlap.
     */
    private ScheduledExecutorService a = null;
    ExecutorService b_3 = null;
    /**
     * The last task submitted to b_3; it is read and replaced only on the scheduler thread.
     */
    Future c = null;
    private JSONArray d = new JSONArray();
    boolean f_2 = false;

    public a() {

        this.a = Executors.newSingleThreadScheduledExecutor();
        this.a.scheduleWithFixedDelay(new b(this), 30, 30, TimeUnit.SECONDS);
        this.a.scheduleWithFixedDelay(new c(this), 60, 60, TimeUnit.SECONDS);
        this.b_3 = Executors.newSingleThreadExecutor();
    }

    private synchronized void a(String key, String event) {
        if (f.b()) {
            f.a(key, a(event));
        } else {
            com.cocos.analytics.c.b.b("addRecordToDataBase, database init failed!");
        }
    }

    /**
     * Returns null for null input; Java always supports UTF-8.
     */
    private static byte[] a(String s) {
        byte[] ret = null;
        try {
            if (s != null)
                ret = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return ret;
    }

    /**
     * Static, so every instance of a shares this lock.
     */
    final static private Object e = new Object();

    final void d() {

        if (this.d != null) {

            synchronized (e) {

                for (int i = 0; i < this.d.length(); i++) {
                    try {
                        this.a("userEvent", this.d.get(i).toString());
                    } catch (JSONException e) {
                        com.cocos.analytics.c.b.a(e);
                    }
                }
                
                // The array is replaced inside the lock, so an event added during the drain waits
                // for the next one.
                this.d = new JSONArray();
            }
        }
    }

    public final void a() {
        com.cocos.analytics.c.b.c("destroy...");
        // Pending events are flushed before both executors are shut down.
        d();
        this.a.shutdown();
        this.b_3.shutdown();
    }

    public final void a(com.cocos.analytics.a.c event) {

        if (this.d != null) {

            synchronized (e) {
                this.d.put(event.b());
                // Each added event also queues an immediate check.
                this.a.execute(new e(this));
            }
        }
    }

    public final void b() {

        this.f_2 = false;
    }

    public final void c() {

        this.f_2 = true;
    }
}
