/*
 * Log helpers under one tag: a and b write error entries, c writes debug entries, and a includes
 * the throwable's text and trace.
 */
package com.cocos.analytics.c;

import android.util.Log;

public final class b {

    private static final String a = "CocosAnalytics";

    public static void a(Throwable t) {
        Log.e(a, String.valueOf(t), t);
    }

    public static void b(String msg) {
        Log.e(a, msg);
    }

    public static void c(String msg) {
        Log.d(a, msg);
    }
}
