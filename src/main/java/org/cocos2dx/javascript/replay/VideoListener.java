/*
 * Callbacks a video player passes to its owner, each with the player that raised it.
 */
package org.cocos2dx.javascript.replay;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * What a VideoPlayer tells its owner.
 */
public interface VideoListener {
    void onPrepared(IMediaPlayer player);

    void onBufferingUpdate(IMediaPlayer player, int percent);

    void onInfo(IMediaPlayer player, int what, int extra);
}
