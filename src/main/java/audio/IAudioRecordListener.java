package audio;

import android.net.Uri;

/**
 * Recording UI callbacks: a tip view for each state, volume updates in dB, and the finished file
 * with its duration.
 */
public interface IAudioRecordListener {

    /**
     * 初始化提示布局
     */
    void initTipView();

    /**
     * 录制时的提示布局
     */
    void setRecordingTipView();

    void onStartRecord();

    /**
     * 更改音量大小提示
     * @param db 分贝值
     */
    void onAudioDBChanged(int db);

    /**
     * 录音完成
     * @param audioPath 音频文件路径
     * @param audioTime 音频时长
     */
    void onFinish(Uri audioPath, int audioTime);

    /**
     * 录音时间过短的提示
     */
    void setAudioShortTipView();

    /**
     * 设置被取消时的提示布局
     */
    void setCancelTipView();

    /**
     * 释放后隐藏布局
     */
    void destroyTipView();

    /**
     * 超时
     * @param audioTime 录音时间
     */

    void setTimeoutTipView(int audioTime);
}
