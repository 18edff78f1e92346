/*
 * Hands a player that is ready to the media session so the session can track it.
 */
package com.ericsson.MediaFirstUC.mediasession;

public interface IUCMediaSessionCallback {
    public void onUCMediaPlayerReady(IUCMediaPlayer mediaPlayer);
}
