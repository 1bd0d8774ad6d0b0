/*
 * Base for audio states; enter does nothing unless a subclass overrides it.
 */
package audio;

public abstract class IAudioState {

    void enter() {

    }

    abstract void handleMessage(AudioStateMessage stateMessage);

}
