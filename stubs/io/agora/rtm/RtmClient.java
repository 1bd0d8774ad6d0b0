// Stand-in for the Agora RTM SDK: every client in the process talks to one in-process service
// (the static maps); callbacks run synchronously on the calling thread.
package io.agora.rtm;

import static io.agora.rtm.RtmClientListener.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmClient {
    static final Map<String, RtmClient> online = new HashMap<>();
    static final Map<String, List<String[]>> offline = new HashMap<>(); // user id -> {from, text}
    static final Map<String, List<RtmChannel>> channels = new HashMap<>();
    final RtmClientListener listener;
    String userId;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    /**
     * The stub ignores the context and the app id. The real SDK needs the app id to reach Agora's
     * service.
     */
    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        return new RtmClient(listener);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    static RtmMessage copy(String text) {
        RtmMessage m = new RtmMessage();
        m.setText(text);
        return m;
    }

    public void login(String token, String userId, ResultCallback<Void> cb) {
        listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, CONNECTION_CHANGE_REASON_LOGIN);
        if (userId == null || userId.isEmpty()) {
            listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGIN_FAILURE);
            cb.onFailure(new ErrorInfo(1));
            return;
        }
        this.userId = userId;
        online.put(userId, this);
        listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
        cb.onSuccess(null);
        for (String[] q : offline.getOrDefault(userId, new ArrayList<>())) {
            listener.onMessageReceived(copy(q[1]), q[0]);
        }
        offline.remove(userId);
    }

    public void logout(ResultCallback<Void> cb) {
        if (userId == null) {
            cb.onFailure(new ErrorInfo(2));
            return;
        }
        online.remove(userId, this);
        userId = null;
        listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT);
        cb.onSuccess(null);
    }

    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
            ResultCallback<Void> cb) {
        RtmClient peer = online.get(peerId);
        if (userId != null && peer != null) {
            peer.listener.onMessageReceived(copy(message.getText()), userId);
        } else if (userId != null && options != null && options.enableOfflineMessaging) {
            offline.computeIfAbsent(peerId, k -> new ArrayList<>()).add(new String[] {userId, message.getText()});
        } else {
            cb.onFailure(new ErrorInfo(userId == null ? 2 : 3));
            return;
        }
        cb.onSuccess(null);
    }

    public void release() {
        online.remove(userId, this);
        userId = null;
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("empty channel id");
        }
        return new RtmChannel(this, channelId, listener);
    }
}
