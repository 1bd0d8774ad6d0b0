/*
 * Heartbeat event that captures the package name and the clock when it is built, then renders them
 * as a JSON object.
 */
package com.cocos.analytics.a;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The heartbeat event: the app's package name and the time it was made. */
public final class e extends c {

    private final String a;
    private final long b;

    public e(Context context) {
        this.a = context.getPackageName();
        // The time is fixed here, so it records when the heartbeat was built, not when it is
        // uploaded.
        this.b = System.currentTimeMillis();
    }

    @Override
    public JSONObject b() {
        JSONObject o = new JSONObject();
        try {
            o.put("event", "heartbeat");
            o.put("package", this.a);
            o.put("time", this.b);
        } catch (JSONException ex) {
            com.cocos.analytics.c.b.a(ex);
        }
        return o;
    }
}
