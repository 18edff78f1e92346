/*
 * Player contract that the media session service relies on: it registers state listeners and
 * queries position and duration, and a position read may throw.
 */
package com.ericsson.MediaFirstUC.mediasession;

import com.ericsson.MediaFirstUC.player.IPlayerStateListener;

public interface IUCMediaPlayer {
    public void addListener(IPlayerStateListener listener);

    public void removeListener(IPlayerStateListener listener);

    public long doGetCurrentPosition() throws Exception;

    public long doGetDuration();

}
