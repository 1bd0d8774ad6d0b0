package org.cocos2dx.javascript;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

public class AudioRecordUtil {
    private static final String TAG = "AudioRecordUtil";
    static final int SAMPLE_RATE_IN_HZ = 8000;
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    volatile AudioRecord mAudioRecord;
    volatile boolean isGetVoiceRun;
    Object mLock = new Object();

    /**
     * The flag is cleared first so the read loop exits. The recorder is taken from the field at
     * once, so stop and release, which run on another thread, reach only this session's recorder.
     */
    public synchronized void stop() {
        isGetVoiceRun = false;
        final AudioRecord audioRecord = mAudioRecord;
        mAudioRecord = null;
        if (audioRecord != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        audioRecord.stop();
                        audioRecord.release();//释放资源
                    } catch (IllegalStateException error) {
                        Log.e(TAG, "stop error" + error);
                    }
                }
            }).start();
        }
    }

    public synchronized void start(final IonicWebViewEngine webViewEngine) {
        // Any earlier session is stopped before a new recorder replaces it.
        stop();
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("sound", "mAudioRecord初始化失败");
            mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        final AudioRecord audioRecord = mAudioRecord;
        isGetVoiceRun = true;
        // Started here, under the lock, so no stop() can release it first.
        audioRecord.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[BUFFER_SIZE];
                while (isGetVoiceRun && mAudioRecord == audioRecord) {
                    //r是实际读取的数据长度，一般而言r会小于buffersize
                    int r = audioRecord.read(buffer, 0, BUFFER_SIZE);
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < r; i++) {
                        // Each square fits an int (at most 32768² = 1,073,741,824). The sum needs
                        // a long, since two such squares already exceed int.
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    double mean = v / (double) r;
                    double volume = 10 * Math.log10(mean);
                    Log.d(TAG, "分贝值:" + volume);
                    if (r > 0) {
                        webViewEngine.onMicVolumeChanged(volume);
                    }
                    // 大概一秒十次
                    synchronized (mLock) {
                        try {
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Once the loop ends, stop() releases the recorder, unless a new session has
                // replaced it.
                synchronized (AudioRecordUtil.this) {
                    if (mAudioRecord == audioRecord) {
                        AudioRecordUtil.this.stop();
                    }
                }
            }
        }).start();
    }
}
