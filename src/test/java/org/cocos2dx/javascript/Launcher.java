/*
 * Starts the app the way a device launcher would, inside Robolectric, and prints what came up: the
 * launched activity, the Cordova engine class, each config.xml plugin with the class the plugin
 * manager made for it, and the loaded URL. main runs the single test through JUnitCore so it can
 * be run as a program.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README): Robolectric launches the manifest's launcher activity
 * and the app's log is printed. Not a test; surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Exit code 1 means start threw. That happens, for example, when no launcher activity
        // resolves or a plugin entry has no plugin object.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, so the app's log appears between the host
        // lines.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the intent through the manifest's intent filters. If nothing matches, launcher
        // is null and the next line throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted to the main looper during setup before anything is reported.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("host: started " + activity.getClass().getName());
        // Relies on the view with id 100 being the Cordova engine view; any other view makes the
        // cast fail.
        CordovaWebView appView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        System.out.println("host: engine " + appView.getEngine().getClass().getName());
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            System.out.println("host: plugin " + entry.service + " " + appView.getPluginManager().getPlugin(entry.service).getClass().getName());
        }
        System.out.println("host: loaded " + appView.getUrl());
    }
}
