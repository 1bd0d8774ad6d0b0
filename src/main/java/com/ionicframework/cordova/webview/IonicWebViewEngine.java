/*
 * Lobby web view engine. It registers itself with CordovaBridge on init, keeps the first page it
 * loads as the lobby page, and builds the homework address from that page's folder. Native code
 * pushes events to the page through sendMessage, which wraps a JavaScript object literal in a
 * window.handleNativeMessage call.
 */
package com.ionicframework.cordova.webview;

import android.content.Context;
import android.net.Uri;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.cocos2dx.javascript.CordovaBridge;
import org.json.JSONObject;

/**
 * The lobby's web view engine: remembers the lobby page and hands native messages to the page.
 */
public class IonicWebViewEngine extends SystemWebViewEngine {
    private String mLobbyUrl = null;

    public IonicWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // Registered after super.init, so bridge calls find cordova and webView already set.
        CordovaBridge.bindWebEngine(this);
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        // Only the first URL is kept, so later navigations never replace the lobby page.
        if (mLobbyUrl == null) {
            mLobbyUrl = url;
        }
        super.loadUrl(url, clearNavigationStack);
    }

    public void redirectToLobbyPage() {
        parentWebView.loadUrl(mLobbyUrl);
    }

    public void redirectToHomeworkPage(String info) {
        String folder = mLobbyUrl.substring(0, mLobbyUrl.lastIndexOf('/') + 1);
        parentWebView.loadUrl(folder + "homework.html#" + Uri.encode(info));
    }

    public void setHomeworkInfo(String info) {
        // JSONObject.quote yields an escaped, double-quoted literal that is also valid JavaScript,
        // so any info text stays one value.
        sendMessage("{type:'homework-info', info:" + JSONObject.quote(info) + "}");
    }

    public void onMicVolumeChanged(double volume) {
        sendMessage("{type:'mic-volume', volume:" + volume + "}");
    }

    public void setPhotoBase64(String base64) {
        sendMessage("{type:'photo', base64:" + JSONObject.quote(base64) + "}");
    }

    public void onResume() {
        sendMessage("{type:'resume'}");
    }

    private void sendMessage(final String message) {
        // WebView methods must be called on the UI thread, so the script is posted there and
        // callers may be on any thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("window.handleNativeMessage(" + message + ")", null);
            }
        });
    }
}
