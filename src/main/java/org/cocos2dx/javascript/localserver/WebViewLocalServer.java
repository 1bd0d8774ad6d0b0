package org.cocos2dx.javascript.localserver;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers web view requests under hosted http://localhost prefixes with the app's assets.
 */
public class WebViewLocalServer {
    private static final String TAG = "WebViewLocalServer";
    private final Context context;
    // http prefix -> asset folder (no leading slash)
    private final Map<String, String> hosted = new HashMap<>();

    public WebViewLocalServer(Context context) {
        this.context = context;
    }

    public void hostAssets(String assetPath) {
        String folder = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        hosted.put("http://localhost/" + folder, folder);
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return shouldInterceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse shouldInterceptRequest(String url) {
        if (url == null) {
            return null;
        }
        for (Map.Entry<String, String> e : hosted.entrySet()) {
            String prefix = e.getKey();
            if (!url.startsWith(prefix + "/")) {
                continue;
            }
            String path = Uri.parse(url).getPath().substring(Uri.parse(prefix).getPath().length());
            String asset = e.getValue() + path;
            try {
                InputStream in = context.getAssets().open(asset);
                return new WebResourceResponse(mimeType(asset), null, in);
            } catch (IOException ex) {
                Log.w(TAG, "No asset " + asset);
                // The first matching prefix decides the result, so a missing asset ends the search
                // here.
                return null;
            }
        }
        return null;
    }

    private static String mimeType(String path) {
        // Unknown extensions give a null MIME type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        // MimeTypeMap answers "text/javascript" for js on newer platforms; keep the classic type
        return "js".equals(ext) ? "application/javascript"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
