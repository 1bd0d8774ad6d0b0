// Stand-in for the Agora RTM SDK: a bare type, never created here.
package io.agora.rtm;

public class RtmFileMessage {
}
