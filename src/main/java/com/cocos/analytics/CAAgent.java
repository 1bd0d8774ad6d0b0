/*
 * Holds the analytics setup in one process-wide instance: init stores the context and upload
 * address, and the store and uploader read them back through sharedInstance.
 */
package com.cocos.analytics;

import android.content.Context;

public final class CAAgent {

    private static final CAAgent a = new CAAgent();
    private volatile Context b = null;
    private volatile String c = null;

    private CAAgent() {
    }

    /** Sets up the agent: the context for the local store and the address events are uploaded to. */
    public static void init(Context context, String uploadUrl) {
        // Written before the context, so a thread that sees isInited true also sees this address.
        a.c = uploadUrl;
        a.b = context;
    }

    public static boolean isInited() {
        return a.b != null;
    }

    public static CAAgent sharedInstance() {
        return a;
    }

    public Context getContext() {
        return this.b;
    }

    public String getUploadUrl() {
        return this.c;
    }
}
