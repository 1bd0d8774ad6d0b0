/*
 * Reports the app's microphone permission and a muted media volume to the JavaScript layer by
 * evaluating window.handleNativeMessage on the Cocos GL thread, and opens the system settings page
 * for this app. checkAudioPermission and checkMute cast their Context to Cocos2dxActivity, so they
 * must be given that activity. hasRecordPermission tests access by actually starting a short
 * recording.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import static android.os.Process.myPid;
import static android.os.Process.myUid;

public class PermissionTool {
    private static final String TAG = "PermissionTool";

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process's own pid and uid; a null
     * permission throws at runtime even though the parameter is annotated NonNull.
     */
    public static int checkSelfPermission(@NonNull Context context,@NonNull String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission,myPid(),myUid());
    }

    public static void gotoApplicationSetting(Context activity)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // NEW_TASK lets startActivity work when the Context passed in is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            // Any failure to open the settings screen falls back to a long toast.
            Toast.makeText(activity, "....", Toast.LENGTH_LONG).show();
        }
    }

    public static void checkAudioPermission(Context activity){
        Cocos2dxActivity cocosActivity = (Cocos2dxActivity) activity;
        final String s;
        if (checkSelfPermission(activity,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {//如果有权限

            Log.e(TAG, "have mic permission");
            s = "{type:'permission-state', tag:'mic', state:'1'}";
        }
        else {
            Log.e(TAG, "no mic permission");
            s = "{type:'permission-state', tag:'mic', state:'0'}";
        }
        // The JS engine must be called on the GL thread; s is final so the Runnable can capture
        // it.
        cocosActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage(" + s + ")");
            }
        });
    }

    public static void checkMute(Context activity){
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Only the music stream volume decides whether a message is sent; the silent ringer flag
        // is only logged.
        int isSilentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? 1 : 0;
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e(TAG, "check mute " + isSilentMode + "," + volume);
        if (volume == 0) {
            Cocos2dxActivity cocosActivity = (Cocos2dxActivity) activity;
            final String msg = "{type:'open-volume-please'}";
            cocosActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.handleNativeMessage(" + msg + ")");
                }
            });
        }
    }

    /**
     * Opens an 8000 Hz mono 16-bit recorder and reads once; returns true only if recording started
     * and the read returned data.
     */
    private static boolean hasRecordPermission() {
        boolean granted = false;
        try {
            int frequency = 8000;
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            // 获取音频录入最小缓冲区大小
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            // 320 samples of 2 bytes give 640 bytes, about 40 ms of audio at 8000 Hz.
            int bufferLength = 320 * 2;
            byte[] buffer = new byte[bufferLength];
            AudioRecord audioRecord = null;
            try {
                // 创建音频录入对象
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency, channelConfiguration, audioEncoding, bufferSizeInBytes);
                // 开始录入
                audioRecord.startRecording();
            } catch (Exception e) {
                // A constructor or startRecording failure counts as no permission; a partly made
                // recorder is still released.
                if (audioRecord != null) {
                    audioRecord.release();
                }
                return granted;
            }
            // 判断权限是否开启
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                return granted;
            }
            // read returns the byte count or a negative error code, so zero or less means no
            // usable audio.
            int read = audioRecord.read(buffer, 0, bufferLength);
            if (read <= 0) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
                return granted;
            } else {
                granted = true;
            }
            // The recorder is released on the success path too, freeing the microphone.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (IllegalStateException e) {
        }
        return granted;
    }
}
