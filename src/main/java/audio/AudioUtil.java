/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a file through one shared instance.
 * setSaveFile must run first so the file exists. startRecord sets the flag and starts capture, and
 * recordData starts a thread whose writeData loop copies recorder buffers into the file. The loop
 * runs until stopRecord clears the flag, and the stream is closed after it. The flag is volatile
 * so the writing thread sees the change made by the thread calling stopRecord.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AudioUtil {

    private static AudioUtil mInstance;
    private OutputStream os;// 文件写入流
    private File pcmFile;   //pcm文件
    private volatile boolean isRecording = false;
    private byte[] noteArray;// 缓存audiorecord读出的数据

    private String inFileName;
    private String basePath;  //文件夹路径

    private static int audioSource = MediaRecorder.AudioSource.MIC;
    //录音时使用16k的采样率
    private static int audioRate = 16000;
    private static int audioChannel = AudioFormat.CHANNEL_IN_MONO;
    //录音的格式
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    //指定音频量化位数
    private static int bufferSize = AudioRecord.getMinBufferSize(audioRate, audioChannel, audioFormat);
    //指定缓冲区大小。调用AudioRecord类的getMinBufferSize方法可以获得。

    private AudioRecord recorder = new AudioRecord(audioSource, audioRate,
            audioChannel, audioFormat, bufferSize);
    //构造AudioRecord类，其输入参数各项同上

    private AudioUtil() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static AudioUtil getInstance() {
        if (mInstance == null) {
            mInstance = new AudioUtil();
        }
        return mInstance;
    }

    // 输入文件夹 及文件名
    public void setSaveFile(String path, String fileName) {
        basePath = path;
        // For example, path "dir" and name "a.pcm" give "dir/a.pcm".
        inFileName = basePath + "/" + fileName;
        createFile();
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        isRecording = true;
        recorder.startRecording();
    }

    /**
     * 结束录音
     */
    public void stopRecord() {
        isRecording = false;
        recorder.stop();
    }

    /**
     * 录音并写功能
     */
    public void writeData() {
        noteArray = new byte[bufferSize];
        try {
            os = new BufferedOutputStream(new FileOutputStream(pcmFile));
        } catch (IOException e) {
            // Nothing can be written without the file.
            return;
        }
        int recordSize = 0;
        // Only stopRecord ends this loop; reads that return zero or a negative code write nothing.
        while (isRecording) {
            recordSize = recorder.read(noteArray, 0, bufferSize);
            if (recordSize > 0) {
                try {
                    Log.d("AudioUtil", "write record data");
                    os.write(noteArray, 0, recordSize);
                } catch (IOException e) {
                }
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e1) {
            }
        }
    }


    /**
     * 初始化文件
     */
    public void createFile() {
        File file = new File(basePath);
        if (!file.exists()) {
            file.mkdirs();// 创建文件夹
        }
        pcmFile = new File(inFileName);
        // An existing file is deleted and recreated, so each setSaveFile starts from an empty
        // file.
        if (pcmFile.exists()) {
            pcmFile.delete();
        }
        try {
            pcmFile.createNewFile();// 创建文件
        } catch (IOException e1) {
        }
    }


    class WriteThread implements Runnable {

        @Override
        public void run() {
            writeData();
        }
    }

    public void recordData() {
        new Thread(new WriteThread()).start();
    }
}
