// Stand-in for the Agora RTM SDK: a channel of the in-process service (RtmClient.channels).
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;

public class RtmChannel {
    private final RtmClient client;
    private final String id;
    private final RtmChannelListener listener;
    private String memberId; // user id while joined, else null

    RtmChannel(RtmClient client, String id, RtmChannelListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    private boolean notJoined(ResultCallback<?> cb) {
        if (memberId == null) {
            cb.onFailure(new ErrorInfo(4));
        }
        return memberId == null;
    }

    /**
     * Unlike the Agora SDK, which goes through its servers and reports results asynchronously,
     * this stub runs callbacks and listener events synchronously on the caller's thread. Its
     * members are RtmChannel objects held in this process's RtmClient.channels.
     */
    public void join(ResultCallback<Void> cb) {
        if (client.userId == null || memberId != null) {
            cb.onFailure(new ErrorInfo(client.userId == null ? 2 : 4));
            return;
        }
        memberId = client.userId;
        List<RtmChannel> members = RtmClient.channels.computeIfAbsent(id, k -> new ArrayList<>());
        for (RtmChannel other : new ArrayList<>(members)) {
            other.listener.onMemberJoined(new RtmChannelMember(memberId));
            other.listener.onMemberCountUpdated(members.size() + 1);
        }
        members.add(this);
        cb.onSuccess(null);
    }

    public void leave(ResultCallback<Void> cb) {
        if (notJoined(cb)) {
            return;
        }
        List<RtmChannel> members = RtmClient.channels.get(id);
        members.remove(this);
        for (RtmChannel other : new ArrayList<>(members)) {
            other.listener.onMemberLeft(new RtmChannelMember(memberId));
            other.listener.onMemberCountUpdated(members.size());
        }
        memberId = null;
        cb.onSuccess(null);
    }

    public void release() {
        if (memberId != null) {
            leave(new ResultCallback<Void>() {
                @Override public void onSuccess(Void v) { }
                @Override public void onFailure(ErrorInfo e) { }
            });
        }
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> cb) {
        if (notJoined(cb)) {
            return;
        }
        for (RtmChannel other : new ArrayList<>(RtmClient.channels.get(id))) {
            if (other != this) {
                other.listener.onMessageReceived(RtmClient.copy(message.getText()), new RtmChannelMember(memberId));
            }
        }
        cb.onSuccess(null);
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> cb) {
        if (notJoined(cb)) {
            return;
        }
        List<RtmChannelMember> list = new ArrayList<>();
        for (RtmChannel ch : RtmClient.channels.get(id)) {
            list.add(new RtmChannelMember(ch.memberId));
        }
        cb.onSuccess(list);
    }
}
