/*
 * Bridges the game's JavaScript to an RTM messaging client through static state. init stores the
 * context. start saves the credentials, builds a fresh client and channel listener in _init, and
 * logs in. joinChannel, sendMessageToAll and leaveChannel then act on the one current channel, and
 * sendPeerMessage acts on the client. Every result and incoming event returns to script through
 * _tell_cocos as a window.onRtmEvent call. Its second argument is an object literal built by hand:
 * text values pass through escapeJs and user IDs through jsUid.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AgoraRtm {
    /**
     * Set by init and read only by _init, so init must run before start.
     */
    private static Context mContext;
    /**
     * Replaced on each start; sendPeerMessage and joinChannel use it directly, so start must run
     * before them.
     */
    private static RtmClient mRtmClient = null;
    /**
     * The one current channel; joinChannel releases the previous one before replacing it.
     */
    private static RtmChannel mRtmChannel = null;
    /**
     * Built in _init and passed to every channel created after it.
     */
    private static RtmChannelListener mRtmChannelListener = null;
    private static boolean DEBUG = true;
    private static boolean loginStatus = false;

    /**
     * Saved by start; _init reads APPID, while _login receives the others as arguments.
     */
    private static String APPID = null;
    private static String USERID = null;
    private static String RTM_TOKEN = null;
    private static String CHANNEL = null;
    private static String TAG = "[AgoraRtm]";

    /**
     * init method
     *
     * @param context Activity Context
     */
    public static void init(Context context) {
        mContext = context;
    }

    @Keep
    public static void start(String appid, String uid, String rtmToken, String channelId) {
        // The IDs are stored before _init, which reads APPID, and the client exists before _login,
        // which skips a null client. The channel ID is only echoed in the login events; joining
        // needs a separate joinChannel call.
        AgoraRtm.APPID = appid;
        AgoraRtm.USERID = uid;
        AgoraRtm.RTM_TOKEN = rtmToken;
        AgoraRtm.CHANNEL = channelId;
        AgoraRtm._init();
        AgoraRtm._login(AgoraRtm.USERID, AgoraRtm.RTM_TOKEN, AgoraRtm.CHANNEL);
    }


    @Keep
    public static void sendPeerMessage(final String uid, final String content) {
        Log.d(TAG, "sendPeerMessage:" + uid + content);
        // Each call creates a new text message from the client.
        RtmMessage message = mRtmClient.createMessage();
        message.setText(content);
        SendMessageOptions option = new SendMessageOptions();
        option.enableOfflineMessaging = true;
        mRtmClient.sendMessageToPeer(uid, message, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "sendMessageToPeer success, to=" + uid + "content=" + content);
                // The result events carry the content but not the target uid.
                _tell_cocos("onSendMessageToPeerSuccess", "{content:'" + escapeJs(content) + "'}");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "sendMessageToPeer failed, to=" + uid + "content=" + content);
                _tell_cocos("onSendMessageToPeerFailure", "{content:'" + escapeJs(content) + "'}");
            }
        });
    }

    @Keep
    public static void sendMessageToAll(final String content) {
        // Without a channel nothing is sent and no result event fires.
        if (mRtmChannel != null) {
            final RtmMessage message = mRtmClient.createMessage();
            message.setText(content);
            mRtmChannel.sendMessage(message, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "sendMessageToAll success, to=all content=" + content);
                    _tell_cocos("onSendMessageToAllSuccess", "{content:'" + escapeJs(content) + "'}");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.e(TAG, "sendMessageToAll failed, to=all content=" + content);
                    _tell_cocos("onSendMessageToAllFailure", "{content:'" + escapeJs(content) + "'}");
                }
            });
        }
    }

    @Keep
    public static void leaveChannel() {
        if (mRtmChannel != null) {
            // The channel object is neither released nor cleared here; the next joinChannel
            // releases it.
            mRtmChannel.leave(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    Log.d(TAG, "Successfully leave the channel!");
                    _tell_cocos("onLeaveChannelSuccess", "{}");

                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.d(TAG, "leave channel failure! errorCode = " + errorInfo.getErrorCode());
                    int code = errorInfo.getErrorCode();
                    // The code goes out as a quoted string; for example, code 5 gives {code:'5'}.
                    _tell_cocos("onLeaveChannelFailure", "{code:'" + code+"'}");
                }
            });
        }
    }

    @Keep
    public static void logout() {
        // Without a client nothing happens and no event fires; the client stays in its field until
        // the next start releases it in _init.
        if (mRtmClient != null) {
            mRtmClient.logout(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    Log.d(TAG, "Successfully logout rtm!");
                    _tell_cocos("onLogoutSuccess", "{}");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.d(TAG, "rtm logout failure! errorCode = " + errorInfo.getErrorCode());
                    int code = errorInfo.getErrorCode();
                    _tell_cocos("onLogoutFailure", "{code:'" + code+"'}");
                }
            });
        }
    }



    @Keep
    public static void joinChannel(final String channel) {
        try {
            // Uses the listener from _init, so start must come first. The previous channel is
            // released first; on failure no channel is kept and the game gets no event.
            if (mRtmChannel != null) {
                mRtmChannel.release();
                mRtmChannel = null;
            }
            mRtmChannel = mRtmClient.createChannel(channel, mRtmChannelListener);
        } catch (RuntimeException e) {
            Log.e(TAG, "Fails to create channel. Maybe the channel ID is invalid, or already in use."
                    + " See the API Reference for more information.");
            return;
        }
        // Joining completes asynchronously. On success the member list is fetched, which fires a
        // second event after onJoinChannelSuccess.
        mRtmChannel.join(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "Successfully joins the channel!" + channel);
                _tell_cocos("onJoinChannelSuccess", "{channel:'" + escapeJs(channel)+"'}");
                getChannelMemberList();
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d(TAG, "join channel failure! errorCode = " + errorInfo.getErrorCode());
                int code = errorInfo.getErrorCode();
                // For example, channel "c" and code 2 give {channel:'c',code:'2'}.
                _tell_cocos("onJoinChannelFailure", "{channel:'" + escapeJs(channel)+"',code:'" + code + "'}");
            }
        });
    }

    /**
     * Needs a current channel; it is called only from the join success callback.
     */
    private static void getChannelMemberList() {
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            // String.join needs API level 26, which this annotation declares for the callback.
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onSuccess(List<RtmChannelMember> responseInfo) {
                List<String> members = new ArrayList<>();
                for(RtmChannelMember member : responseInfo ) {
                    String id = member.getUserId();
                    members.add(id);
                }
                // All IDs go out in one onMemberJoined event as a comma list; for example, members
                // u1 and u2 give {uids:'u1,u2'}. The per-member listener sends the same event with
                // a single ID, so handlers see one shape.
                String uids = String.join(",", members);
                Log.d(TAG, "getMembers result:" + uids);
                _tell_cocos("onMemberJoined", "{uids:'" + escapeJs(uids) + "'}");

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "failed to get channel members, err: " + errorInfo.getErrorCode());
            }
        });
    }

    /**
     * rtm login Service
     *
     * @param userId  User ID
     * @param token   RTM token
     * @param channel channel ID
     */
    public static void _login(final String userId, final String token, final String channel) {
        // With no client, login is skipped silently and no event fires.
        if (mRtmClient != null) {
            mRtmClient.login(token, userId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    loginStatus = true;
                    Log.d(TAG, "login success!");
                    // Both outcomes echo the inputs; for example, uid "42", token "t" and channel
                    // "c" give {uid:42,token:'t',channel:'c'}.
                    _tell_cocos("onLoginSuccess", "{uid:" + jsUid(userId) + ",token:'" + escapeJs(token) + "',channel:'" + escapeJs(channel)+"'}");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    loginStatus = false;
                    Log.d(TAG, "login failure!");
                    _tell_cocos("onLoginFailure", "{uid:" + jsUid(userId) + ",token:'" + escapeJs(token) + "',channel:'" + escapeJs(channel)+"'}");
                }
            });
        }
    }


    /**
     * Needs mContext from init and APPID from start.
     */
    public static void _init() {
        // A client from an earlier start is released before a new one replaces it.
        if (mRtmClient != null) {
            mRtmClient.release();
        }
        try {
            mRtmClient = RtmClient.createInstance(mContext, APPID, new RtmClientListener() {
                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    Log.d(TAG, "Connection state changes to " + state + " reason: " + reason);
                    // State and reason go out as quoted strings; for example,
                    // {state:'3',reason:'1'}.
                    _tell_cocos("onConnectionStateChanged", "{state:'" + state + "',reason:'" + reason + "'}");
                }

                @Override
                public void onMessageReceived(RtmMessage message, String peerId) {
                    String text = message.getText();
                    Log.d(TAG, "Message peer received  from " + peerId + text);
                    // Only the text is forwarded; the peer ID appears only in the log.
                    _tell_cocos("onPeerMessageReceived", "{text:'" + escapeJs(text) + "'}");
                }

                // This callback and the ones below it in this listener are empty, so those events
                // are ignored.
                @Override
                public void onImageMessageReceivedFromPeer(RtmImageMessage rtmImageMessage, String s) {

                }

                @Override
                public void onFileMessageReceivedFromPeer(RtmFileMessage rtmFileMessage, String s) {

                }

                @Override
                public void onMediaUploadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

                }

                @Override
                public void onMediaDownloadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

                }

                @Override
                public void onTokenExpired() {

                }

                @Override
                public void onPeersOnlineStatusChanged(Map<String, Integer> map) {

                }
            });
        } catch (Exception e) {
            // Any failure to create the client becomes an unchecked exception for the caller of
            // start, and the channel listener below is then not rebuilt.
            Log.d(TAG, "RTM SDK init fatal error!");
            throw new RuntimeException("You need to check the RTM init process.");
        }
        // Replaced on each _init; image, file and attribute callbacks stay empty and are ignored.
        mRtmChannelListener = new RtmChannelListener() {

            @Override
            public void onMemberCountUpdated(int memberCount) {
                Log.d(TAG, "onMemberCountUpdated:" + memberCount);
            }

            @Override
            public void onAttributesUpdated(List<RtmChannelAttribute> list) {

            }

            @Override
            public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
                String text = message.getText();
                String fromUser = fromMember.getUserId();
                Log.d(TAG, "onMessageReceived text:" + text + ",fromUser:" + fromUser);
                // The sender's ID is logged but not sent to script.
                _tell_cocos("onChannelMessageReceived", "{text:'" + escapeJs(text) + "'}");
            }

            @Override
            public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember rtmChannelMember) {

            }

            @Override
            public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember rtmChannelMember) {

            }

            @Override
            public void onMemberJoined(RtmChannelMember member) {
                String user = member.getUserId();
                Log.d(TAG, "onMemberJoined:" + user);
                // Sends one ID per event, in the same uids field as the full list sent after
                // joining.
                _tell_cocos("onMemberJoined", "{uids:'" + escapeJs(user) + "'}");
            }

            @Override
            public void onMemberLeft(RtmChannelMember member) {
                String user = member.getUserId();
                Log.d(TAG, "onMemberLeft:" + user);
                _tell_cocos("onMemberLeft", "{uids:'" + escapeJs(user) + "'}");
            }

        };
    }

    // escapes a remote value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        // String concatenation then writes the text null between the quotes; for example, a null
        // text gives {text:'null'}.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so those added for the other characters are not doubled;
        // for example, it's becomes it\'s and a\b becomes a\\b. Line breaks and the two Unicode
        // line separators are escaped because a raw one would end the literal.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace(String.valueOf('\u2028'), "\\u2028")
                .replace(String.valueOf('\u2029'), "\\u2029");
    }

    // numeric user IDs stay JS numbers, anything else becomes a quoted JS string
    private static String jsUid(String value) {
        if (value == null) {
            return "null";
        }
        // Digits only, with no leading zero and at most 15 digits, so that JavaScript reads the
        // number exactly; anything else, an empty string too, becomes a quoted string.
        if (value.matches("0|[1-9]\\d{0,14}")) {
            // For example, 42 goes out as 42, while 007 and the 16-digit 1234567890123456 go out
            // as '007' and '1234567890123456'.
            return value;
        }
        return "'" + escapeJs(value) + "'";
    }

    public static void _tell_cocos(final String eventName, final String jsonInfo) {
        // eventName is inserted as given, and callers pass fixed names. The && guard skips the
        // call when the page defines no handler. For example, onLogoutSuccess with {} gives
        // window.onRtmEvent && window.onRtmEvent('onLogoutSuccess',{});
        final String resultEval = "window.onRtmEvent && window.onRtmEvent('" + eventName + "'," + jsonInfo + ");";
        // Posted to the UI thread and from there to the GL thread, where the bridge evaluates the
        // script; this method returns before the script runs.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(resultEval);
                    }
                });
            }
        });
    }

}
