/*
 * Receives one callback per player state: play, pause, buffering, stop, seek completed, buffering
 * completed.
 */
package com.ericsson.MediaFirstUC.player;

public interface IPlayerStateListener {
    public void onPlay();
    public void onPause();
    public void onBuffering();
    public void onStop();
    public void onSeekCompleted();
    public void onBufferingCompleted();
}
