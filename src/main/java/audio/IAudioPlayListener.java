/*
 * Playback callbacks for start, stop and completion, each receiving the Uri.
 */
package audio;

import android.net.Uri;

public interface IAudioPlayListener {
    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);
}
