// Stand-in for the Agora RTM SDK: the outcome of a call.
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onFailure(ErrorInfo errorInfo);
}
