/*
 * Cordova plugin whose only action, showToast, shows the "text" field of its first argument as a
 * long toast and cancels the previous one first. Errors go back through the callback.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.widget.Toast;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToastPlugins extends CordovaPlugin{
    private static Activity mContext=null;
    /**
     * Static so the last toast can be cancelled across plugin instances.
     */
    private static Toast mCurrentToast=null;
    private static IonicWebViewEngine mWebEngine=null;
    public static void bindActivity(Activity activity){
        mContext=activity;
    }
    public static void bindWebEngine(IonicWebViewEngine engine){
        mWebEngine=engine;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if("showToast".equals(action)){
            return executeShowToast(args,callbackContext);
        }else{
            // Any unknown action reports an error and returns false.
            callbackContext.error("方法异常");
            return false;
        }
    }

    private boolean executeShowToast(JSONArray args, CallbackContext callbackContext){
        try{
            // Cancelling first keeps only one toast on screen instead of queuing them.
            if(mCurrentToast!=null){
                mCurrentToast.cancel();
            }
            // A missing first object or "text" field throws and ends in the error callback below.
            CordovaArgs cordovaArgs=new CordovaArgs(args);
            JSONObject toastArgsJson=cordovaArgs.getJSONObject(0);
            String toastText=toastArgsJson.getString("text");
            Toast toast = Toast.makeText(cordova.getActivity(),toastText, Toast.LENGTH_LONG);
            toast.show();
            mCurrentToast=toast;
            callbackContext.success();
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
            callbackContext.error("toast显示异常");
            return false;
        }
    }

}
