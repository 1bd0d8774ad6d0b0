// Stand-in for the Agora RTM SDK: client events, with the connection states and reasons it reports.
package io.agora.rtm;

import java.util.Map;

/**
 * Declares only three connection states, while the SDK also reports reconnecting and aborted
 * states.
 */
public interface RtmClientListener {
    int CONNECTION_STATE_DISCONNECTED = 1;
    int CONNECTION_STATE_CONNECTING = 2;
    int CONNECTION_STATE_CONNECTED = 3;
    int CONNECTION_CHANGE_REASON_LOGIN = 1;
    int CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2;
    int CONNECTION_CHANGE_REASON_LOGIN_FAILURE = 3;
    int CONNECTION_CHANGE_REASON_LOGOUT = 8;

    void onConnectionStateChanged(int state, int reason);
    void onMessageReceived(RtmMessage message, String peerId);
    void onImageMessageReceivedFromPeer(RtmImageMessage message, String peerId);
    void onFileMessageReceivedFromPeer(RtmFileMessage message, String peerId);
    void onMediaUploadingProgress(RtmMediaOperationProgress progress, long requestId);
    void onMediaDownloadingProgress(RtmMediaOperationProgress progress, long requestId);
    void onTokenExpired();
    void onPeersOnlineStatusChanged(Map<String, Integer> status);
}
