/*
 * Robolectric tests of the game's AgoraRtm calls, with a second RtmClient logged in as a unique
 * peer playing the other user. The peer's received texts collect in got. The events AgoraRtm
 * reports to the game are read back from the Cocos2dxJsBridge log in the order they ran.
 */
package org.cocos2dx.javascript;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.agora.rtm.*;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's AgoraRtm calls against a second client of the in-process service. */
@RunWith(RobolectricTestRunner.class)
public class AgoraRtmTest {
    /**
     * Setting up AppActivity runs its onCreate, which calls AgoraRtm.init before any test step.
     */
    final AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
    final List<String> got = new ArrayList<>();
    /**
     * n is a numeric id of up to twelve digits taken from the clock, so the peer and channel names
     * differ between runs.
     */
    final String n = String.valueOf(System.nanoTime() % 1_000_000_000_000L), peer = "p" + n, ch = "c" + n;
    final ResultCallback<Void> cb = new ResultCallback<Void>() {
        public void onSuccess(Void v) {}
        public void onFailure(ErrorInfo e) {}
    };

    <T> T rec(Class<T> c) {
        // One proxy serves both listener interfaces: every onMessageReceived adds its text to got,
        // and all other callbacks are ignored.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
            if (m.getName().equals("onMessageReceived")) got.add(((RtmMessage) a[0]).getText());
            return null;
        }));
    }

    RtmClient login(String id) {
        RtmClient c = RtmClient.createInstance(act, "app", rec(RtmClientListener.class));
        c.login("t", id, cb);
        return c;
    }

    static String ev(String name, String json) {
        // For example, ev("onMemberLeft", "{uids:'p7'}") gives window.onRtmEvent &&
        // window.onRtmEvent('onMemberLeft',{uids:'p7'});
        return "window.onRtmEvent && window.onRtmEvent('" + name + "'," + json + ");";
    }

    static List<String> events() {
        // Idling the main looper first lets posted bridge calls run, so their log entries exist.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Cocos2dxJsBridge")) if (i.msg.contains("onRtmEvent")) l.add(i.msg);
        return l;
    }

    @Test
    public void gameTalksWithAnotherUser() {
        RtmClient other = login(peer);
        RtmChannel oc = other.createChannel(ch, rec(RtmChannelListener.class));
        oc.join(cb);
        AgoraRtm.start("app", n, "tok", ch);
        // The empty channel name is expected to log no event at all.
        AgoraRtm.joinChannel("");
        AgoraRtm.joinChannel(ch);
        AgoraRtm.sendMessageToAll("it's\nok");
        AgoraRtm.sendPeerMessage(peer, "hi");
        RtmMessage yo = other.createMessage(), p2 = other.createMessage();
        yo.setText("yo");
        p2.setText("p'2");
        oc.sendMessage(yo, cb);
        other.sendMessageToPeer(n, p2, null, cb);
        oc.leave(cb);
        AgoraRtm.leaveChannel();
        AgoraRtm.logout();
        // The peer got the broadcast with its quote and newline intact, then the direct message.
        assertEquals(asList("it's\nok", "hi"), got);
        // The numeric uid appears bare in onLoginSuccess. Message text is single-quoted with the
        // quote and newline escaped.
        assertEquals(asList(ev("onConnectionStateChanged", "{state:'2',reason:'1'}"),
                ev("onConnectionStateChanged", "{state:'3',reason:'2'}"),
                ev("onLoginSuccess", "{uid:" + n + ",token:'tok',channel:'" + ch + "'}"),
                ev("onJoinChannelSuccess", "{channel:'" + ch + "'}"),
                ev("onMemberJoined", "{uids:'" + peer + "," + n + "'}"),
                ev("onSendMessageToAllSuccess", "{content:'it\\'s\\nok'}"),
                ev("onSendMessageToPeerSuccess", "{content:'hi'}"),
                ev("onChannelMessageReceived", "{text:'yo'}"),
                ev("onPeerMessageReceived", "{text:'p\\'2'}"),
                ev("onMemberLeft", "{uids:'" + peer + "'}"),
                ev("onLeaveChannelSuccess", "{}"),
                ev("onConnectionStateChanged", "{state:'1',reason:'8'}"),
                ev("onLogoutSuccess", "{}")), events());
    }

    @Test
    public void escapingAndFailures() {
        String uid = "u\\" + n;
        AgoraRtm.start("app", uid, "t", ch);
        // Sent before the peer has logged in; got still holds it once the peer logs in at the end.
        AgoraRtm.sendPeerMessage(peer, "later");
        AgoraRtm.joinChannel(ch);
        AgoraRtm.leaveChannel();
        AgoraRtm.sendMessageToAll("x");
        AgoraRtm.start("app", "", "t", ch);
        login(peer);
        assertEquals(asList("later"), got);
        List<String> e = events();
        // Connection-state entries are dropped, so only the call results are compared.
        e.removeIf(s -> s.contains("ConnectionState"));
        // The backslash in the uid comes back doubled inside quotes. After leaveChannel the
        // broadcast reports failure, and the empty uid gives onLoginFailure.
        assertEquals(asList(ev("onLoginSuccess", "{uid:'u\\\\" + n + "',token:'t',channel:'" + ch + "'}"),
                ev("onSendMessageToPeerSuccess", "{content:'later'}"),
                ev("onJoinChannelSuccess", "{channel:'" + ch + "'}"),
                ev("onMemberJoined", "{uids:'u\\\\" + n + "'}"),
                ev("onLeaveChannelSuccess", "{}"),
                ev("onSendMessageToAllFailure", "{content:'x'}"),
                ev("onLoginFailure", "{uid:'',token:'t',channel:'" + ch + "'}")),
                e);
    }
}
