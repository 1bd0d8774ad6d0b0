package org.cocos2dx.javascript.localserver;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.cocos2dx.javascript.AppActivity;

/**
 * Serves WebView resource requests from a WebViewLocalServer.
 */
public class MyWebViewClient extends WebViewClient {
    WebViewLocalServer assetServer;

    public MyWebViewClient() {
        assetServer = null;
    }

    public WebViewLocalServer getAssetServer() {
        if (assetServer == null) {
            // Made once and kept, with the "/www" asset folder hosted.
            assetServer = new WebViewLocalServer(AppActivity.getContext());
            assetServer.hostAssets("/www");
        }
        return assetServer;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Runs for every request the WebView makes; the server is made on the first and kept.
        return getAssetServer().shouldInterceptRequest(request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The String overload is the one older WebView versions call. Both overloads delegate the
        // same way.
        return getAssetServer().shouldInterceptRequest(url);
    }
}
