/*
 * Callback for playback progress and player errors.
 */
package framework.system.videoplayer;

import android.media.MediaPlayer;

public interface OnProgressListener {

    void onProgress(int progress);

    void onPlayError(MediaPlayer mp, int what, int extra);

}
