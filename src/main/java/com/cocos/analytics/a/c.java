/*
 * Base type of queued events; each subclass supplies its JSON form.
 */
package com.cocos.analytics.a;

import org.json.JSONObject;

/** An analytics event; b() gives the JSON that is queued and uploaded. */
public abstract class c {

    public abstract JSONObject b();
}
