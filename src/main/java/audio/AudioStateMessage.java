/*
 * Message carrying an ID and payload; obtain always allocates fresh.
 */
package audio;

public class AudioStateMessage {

    //消息处理ID
    public int what;

    //消息处理携带数据
    public Object obj;

    public static AudioStateMessage obtain() {
        return new AudioStateMessage();
    }

}
