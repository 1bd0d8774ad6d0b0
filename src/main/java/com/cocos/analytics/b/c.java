/*
 * Runs every 60 seconds but does nothing until a.c() sets f_2. It then adds a new
 * com.cocos.analytics.a.e event built from the agent's context, when that context exists.
 */
package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;

final class c implements Runnable {

    private a a_3;

    c(a owner) {
        this.a_3 = owner;
    }

    @Override
    public final void run() {

        if (!a_3.f_2) {
            return;
        }

        com.cocos.analytics.c.b.c("send heartbeat event");

        Context context = CAAgent.sharedInstance().getContext();
        if (context != null) {
            a_3.a(new com.cocos.analytics.a.e(context));
        }
    }
}
