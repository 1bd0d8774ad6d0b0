/*
 * Performs the same check as b, but runs once right after each event is added rather than on the
 * timer. It shares a's single scheduler thread with b, so the two checks never overlap and c is
 * never changed from two threads.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

final class e implements Runnable {

    private a a_3;

    e(a owner) {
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

            if (a_3.c == null || a_3.c.isDone()) {
                a_3.c = a_3.b_3.submit(new d(a_3));
            }
        }
    }
}
