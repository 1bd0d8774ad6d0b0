/*
 * Receives named actions from the web page through Cordova and answers each one through its
 * CallbackContext. The actions cover file reads and writes, folder creation and deletion,
 * existence checks, page redirects on the web engine, course settings, permission checks and
 * requests, audio recording, fixed version strings and logging. All state is static and shared
 * with the host activity. bindActivity must run before bindWebEngine, which casts the bound
 * activity to MXCordovaActivity, and before any action that uses mContext. A permission request
 * parks its callback until the activity forwards the system result to onRequestPermissionsResult.
 * The values stored by set-course-info are read back through the static getters.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.cocos2dx.javascript.bridgeutils.BridgeUtil_File;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that handles native actions called from JavaScript.
 */
public class CordovaBridge extends CordovaPlugin {

    private final static String TAG = "CordovaPlugin";
    /**
     * Set by MXCordovaActivity.onCreate; used for permission calls, opening settings and starting
     * AppActivity.
     */
    private static Activity mContext;
    /**
     * Null until bindWebEngine runs; the redirect actions skip their work while it is null.
     */
    private static IonicWebViewEngine mWebEngine = null;

    /**
     * Holds at most one pending request-permission callback. A newer request replaces it, so only
     * the latest caller gets an answer.
     */
    private static CallbackContext mCallbackContextRequestPermission = null;

    /**
     * One recorder shared by start-record and stop-record, so stop always acts on the same
     * instance that start used.
     */
    private static AudioRecordUtil mAudioRecordUtil = new AudioRecordUtil();
    private static String mCourseInfo = "";

    /**
     * Empty until set-course-info stores the strings. The getters treat anything but "1" as off,
     * so they return false before then.
     */
    private static String mSquareMode = "";
    private static String mWideMode = "";


    public static void bindActivity(Activity context) {
        mContext = context;
    }

    public static void bindWebEngine(IonicWebViewEngine engine) {
        mWebEngine = engine;
        ((MXCordovaActivity)mContext).bindWebEngine(engine);
        initSentry("");
    }

    public static void initSentry(String dsn) {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("get-file-content")) {
            String filePath = args.getString(0);

            // readFileContent reports failure as an empty or partial string, so this branch always
            // answers success and never error.
            String content = readFileContent(filePath);

            callbackContext.success(content);

        } else if (action.equals("write-content")) {
            String filePath = args.getString(0);
            String content = args.getString(1);

            // FileWriter without the append flag replaces any existing file; try-with-resources
            // closes the writer on both paths.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(filePath))) {
                out.write(content);
                Log.d(TAG, "write content success," + filePath);
                callbackContext.success();
            } catch (IOException e) {
                callbackContext.error("write content failed");
            }
        } else if (action.equals("set-homework-info")) {
            String infoJsonStr = args.getString(0);

            // The engine is touched only on the UI thread, while success is sent at once, before
            // the posted call runs and even when no engine is bound.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mWebEngine != null) {
                        mWebEngine.setHomeworkInfo(infoJsonStr);
                    }
                }
            });

            callbackContext.success();

        } else if (action.equals("enter-lobby")) {
            // Same pattern as set-homework-info: success is sent before the redirect actually
            // runs.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mWebEngine != null) {
                        mWebEngine.redirectToLobbyPage();
                    }
                }
            });

            callbackContext.success();

        } else if (action.equals("enter-homework")) {
            final String infoJsonStr = args.getString(0);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mWebEngine != null) {
                        mWebEngine.redirectToHomeworkPage(infoJsonStr);
                    }
                }
            });

            callbackContext.success();

        } else if (action.equals("enter-classroom")) {
            // REORDER_TO_FRONT brings an AppActivity already in the task forward instead of
            // stacking a new one, and finishing this activity then leaves that one in front.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(mContext, AppActivity.class);
                    mContext.startActivity(intent);
                    mContext.finish();
                }
            });

        } else if (action.equals("create-folder")) {
            String folderPath = args.getString(0);
            // Starts true, so an existing path, whether file or folder, counts as success; mkdirs
            // also creates missing parents and returns false when it cannot.
            boolean result = true;
            File destDir = new File(folderPath);
            if (!destDir.exists()) {
                result = destDir.mkdirs();
            }

            if (result) {
                callbackContext.success("create folder success");
            } else {
                callbackContext.error("create folder error");
            }

        } else if (action.equals("unlink")) {
            String folderPath = args.getString(0);
            // The delete result is only logged; the page always gets success.
            boolean result = BridgeUtil_File.DeleteFolder(folderPath);
            Log.d(TAG, "unlink folder over result" + result);
            callbackContext.success("unlink folder over");

        } else if (action.equals("if-exists")) {
            String filePath = args.getString(0);
            // The answer is carried by which callback fires: success when the path exists, error
            // when it does not.
            if (BridgeUtil_File.FileOrFolderExists(filePath)) {
                callbackContext.success("if exists file = true");
            } else {
                callbackContext.error("if exists file = false");
            }

        } else if (action.equals("set-course-info")) {
            String courseInfo = args.getString(0);
            String squareMode = args.getString(1);
            String wideMode = args.getString(2);

            mCourseInfo = courseInfo;
            mSquareMode = squareMode;
            mWideMode = wideMode;

            callbackContext.success("set token success!");
            return true;
        } else if (action.equals("check-permission")) {
            String kind = args.getString(0);


            Log.e(TAG, "checkPermission: kind-" + kind);


            // Camera is the default, so any kind other than "camera" or "audio" checks the camera
            // permission.
            String permission = Manifest.permission.CAMERA;



            if (kind.equals("camera")) {
                permission = Manifest.permission.CAMERA;
            } else if (kind.equals("audio")) {
                permission = Manifest.permission.RECORD_AUDIO;
            }

            // Both outcomes go through success, with "1" for granted and "0" for not granted.
            if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                callbackContext.success("0");
            } else {
                callbackContext.success("1");
            }
            return true;

        } else if (action.equals("request-permission")) {

            String kind = args.getString(0);

            String[] arr = new String[1];

            if (kind.equals("camera")) {
                arr = new String[]{Manifest.permission.CAMERA};
            } else if (kind.equals("audio")) {
                arr = new String[]{Manifest.permission.RECORD_AUDIO};
            }

            // The system dialog is asynchronous. The reply comes through
            // MXCordovaActivity.onRequestPermissionsResult, which forwards to the static method
            // below.
            ActivityCompat.requestPermissions(mContext, arr, 0x10);

            Log.e(TAG, "requestPermission: kind-" + kind);

            // answered later in onRequestPermissionsResult
            mCallbackContextRequestPermission = callbackContext;
            return true;

        } else if (action.equals("goto-settings")) {
            Log.e(TAG, "gotoSettings");
            PermissionTool.gotoApplicationSetting(mContext);
            callbackContext.success("success");
        } else if (action.equals("start-record")) {

            Log.e(TAG, "startRecord");
            // Passes the bound engine as it is, which is null if bindWebEngine has not run yet.
            mAudioRecordUtil.start(mWebEngine);
            callbackContext.success("success");
        } else if (action.equals("stop-record")) {
            Log.e(TAG, "stopRecord");
            mAudioRecordUtil.stop();
            callbackContext.success("success");
        } else if (action.equals("get-native-version")) {
            Log.e(TAG, "getNativeVersion");

            // Fixed reply strings, so the page gets the same values on every call.
            callbackContext.success("2");
        } else if (action.equals("get-package-version")) {
            Log.e(TAG, "getPackageVersion");

            callbackContext.success("1.0.3");
        } else if (action.equals("init-sentry")) {
            callbackContext.success("1");
        } else if (action.equals("log")) {
            String param1 = args.getString(0);
            String param2 = args.getString(1);
            String param3 = args.getString(2);
            String param4 = args.getString(3);
            String param5 = args.getString(4);
            // Exactly six positional arguments are read; with fewer, getString throws
            // JSONException before anything is logged.
            String param6 = args.getString(5);

            Log.e(TAG, "【" + param1 + "】【" + param2 + "】【" + param3 + "】【" + param4 + "】【" + param5 + "】【" + param6 + "】");
            callbackContext.success("1");

        }
        return true;
    }

    public static String getCourseInfo() {
        return mCourseInfo;
    }

    /**
     * True only for the exact string "1".
     */
    public static boolean getSquareMode() {
        return mSquareMode.equals("1");
    }

    public static boolean getWideMode() {
        return mWideMode.equals("1");
    }

    /**
     * Ignores requestCode and reads only the first grant result, matching request-permission,
     * which asks for one permission at a time. A grant answers "1"; anything else, including an
     * empty result array, answers "0", both through success. Clearing the field afterwards means a
     * later result finds nothing pending and is dropped.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mCallbackContextRequestPermission != null) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCallbackContextRequestPermission.success("1");
            } else {
                mCallbackContextRequestPermission.success("0");
            }

            mCallbackContextRequestPermission = null;
        }
    }

    /**
     * Reads the whole file as text through FileReader, which uses the platform default charset,
     * appending 1024-char chunks until read returns -1. Any IOException, including a missing file,
     * is printed, and the text read so far is returned. Failure therefore looks like an empty
     * string or a truncated file rather than an error.
     */
    public static String readFileContent(String fileAbsPath) {
        StringBuffer sbf = new StringBuffer();
        BufferedReader reader = null;

        try {
            File file = new File(fileAbsPath);

            reader = new BufferedReader(new FileReader(file));
            char[] tempChars = new char[1024];
            int count;
            while ((count = reader.read(tempChars)) != -1) {
                sbf.append(tempChars, 0, count);
            }
            reader.close();

            return sbf.toString();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return sbf.toString();
    }
}
