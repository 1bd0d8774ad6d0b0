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
        if (assetServer != null) {
            // The "/www" asset folder is hosted before the existing server is returned.
            assetServer.hostAssets("/www");
            return assetServer;
        } else {
            // Made once and kept; the branch above hosts "/www" before returning it.
            assetServer = new WebViewLocalServer(AppActivity.getContext());
            return getAssetServer();
        }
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
