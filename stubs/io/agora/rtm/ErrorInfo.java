// Stand-in for the Agora RTM SDK: why a call failed (1 empty user id, 2 not logged in,
// 3 peer offline, 4 not in the channel or already joined).
package io.agora.rtm;

public class ErrorInfo {
    private final int errorCode;

    ErrorInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
