/*
 * Runs every 30 seconds on a's scheduler, once the agent is initialised. It calls f.a() when f.b()
 * is false and stops if f.b() stays false. Otherwise it drains events with d() and, when f.c() is
 * nonzero, submits a d task.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

final class b implements Runnable {

    private a a_3;

    b(a owner) {
        this.a_3 = owner;
    }

    @Override
    public final void run() {

        com.cocos.analytics.c.b.c("checkAndUploadLog");

        if (CAAgent.isInited()) {

            if (!f.b()) {
                f.a();
            }

            if (!f.b()) {
                com.cocos.analytics.c.b.b("checkAndUploadLog, database is not open!");
                return;
            }

            a_3.d();

            if (f.c() == 0) {
                return;
            }

            // A new task is submitted only when none exists or the previous one has finished.
            if (a_3.c == null || a_3.c.isDone()) {
                a_3.c = a_3.b_3.submit(new d(a_3));
            }
        }
    }
}
