/*
 * Hosts the Cordova web page and ties it to native features. onCreate registers the activity with
 * CordovaBridge before loading the launch URL, so bridge actions have an activity to use. The web
 * engine arrives later through CordovaBridge.bindWebEngine and is kept in a static field that
 * onResume and the photo result use. Permission results are forwarded to CordovaBridge, a photo
 * read from internal storage is sent to the page as Base64, and startPreview lays a full-screen
 * container holding a CameraPreview over the content. The navigation bar is hidden at creation and
 * on every focus change.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.cocos2dx.lib.ResizeLayout;

public class MXCordovaActivity extends CordovaActivity {
    /**
     * Created by the first addFrameLayout call and reused afterwards; startPreview makes it
     * visible again instead of building a second one.
     */
    protected ResizeLayout mFrameLayout = null;
    private CameraPreview mPreview = null;

    /**
     * Static so that getContext can hand out the most recently created instance to code that holds
     * no reference to it.
     */
    private static MXCordovaActivity sContext = null;
    private static IonicWebViewEngine mWebEngine = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        // Must run before the page loads, since bridge actions use the bound activity and
        // bindWebEngine casts it.
        CordovaBridge.bindActivity(this);

        Bundle extras = getIntent().getExtras();
        // When the launching intent asks to start in the background, the task is moved behind
        // other apps, but the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(this.launchUrl);


        setNavigationBarHidden(this, true);
    }


    /**
     * Compresses at JPEG quality 100 and encodes with NO_WRAP, so the string has no line breaks; a
     * null bitmap or an IOException returns null. Closing a ByteArrayOutputStream leaves its
     * buffer intact, so toByteArray still works after close.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);


            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only one request code is handled; results for any other code get only the superclass
        // handling.
        switch (requestCode) {

            case 10101:
                if (resultCode == RESULT_OK) {

                    // The photo is expected at this fixed path in internal storage. A missing file
                    // throws FileNotFoundException, which is caught below and leaves the page
                    // without a photo.
                    String tempImagePath = getApplicationContext().getFilesDir().getAbsolutePath() + "/tmp_homework.jpg";

                    try {
                        InputStream inputStream = new FileInputStream(tempImagePath);
                        byte[] bitmapBytes = new byte[inputStream.available()];
                        inputStream.read(bitmapBytes);
                        inputStream.close();

                        // With no engine bound, the encoded photo is dropped.
                        String base64Str = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);

                        Log.e(TAG, "Pic over");

                        if (mWebEngine != null) {
                            mWebEngine.setPhotoBase64(base64Str);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    public static Context getContext() {
        return sContext;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding is what answers the callback stored by the request-permission action.
        CordovaBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null until the bridge binds the engine, so resumes before that are skipped.
        if (mWebEngine != null) {
            mWebEngine.onResume();
        }
    }

    public void bindWebEngine(IonicWebViewEngine webViewEngine) {
        mWebEngine = webViewEngine;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplied on every focus change, whether focus is gained or lost, because the system can
        // show the bars again.
        setNavigationBarHidden(this, true);
    }

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the flags; passing
     * false clears every flag by setting 0.
     */
    public static void setNavigationBarHidden(Activity act, boolean isHide) {
        if (isHide) {
            View decorView = act.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = act.getWindow().getDecorView();
            int uiOptions = 0;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The first call builds the preview and its container; later calls only make the existing
     * container visible.
     */
    public void startPreview() {
        if (mPreview != null && mFrameLayout != null) {

            mFrameLayout.setVisibility(View.VISIBLE);

        } else {
            mPreview = new CameraPreview(this);
            addFrameLayout(mPreview);
        }
    }


    public void addFrameLayout(CameraPreview preview) {
        mFrameLayout = new ResizeLayout(this);

        FrameLayout.LayoutParams lParamsContainer = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lParamsContainer.leftMargin = 0;
        lParamsContainer.topMargin = 0;


        // container covers the whole physical screen
        Point windowRealSize = new Point(0, 0);
        // getRealSize counts the system bar areas too, unlike the usable display size.
        getWindowManager().getDefaultDisplay().getRealSize(windowRealSize);

        lParamsContainer.width = windowRealSize.x;
        lParamsContainer.height = windowRealSize.y;
        lParamsContainer.gravity = Gravity.LEFT | Gravity.TOP;

        mFrameLayout.setBackgroundColor(Color.GREEN);

        // addContentView places the container over the content Cordova already set, so the preview
        // draws on top of the web page; CameraPreview.updateRect then positions the preview inside
        // it with margins.
        getWindow().addContentView(mFrameLayout, lParamsContainer);

        mFrameLayout.addView(preview);
    }
}
