package com.ericsson.MediaFirstUC.playerLayout;

import android.view.Surface;
import android.widget.RelativeLayout;

/**
 * Implementations are keyed by getPlayerID in the layout manager's maps, so two handlers returning
 * the same ID replace each other.
 */
public interface IPlayerLayoutHandler {

    /*
        Player ID must be player type identifier!
     */
    int getPlayerID();

    /*
    initLayout is used to create surface for PlayerLayoutHandler
    If PlayerLayoutHandler supports surface reuse, then surfaceObject is the existing surface
    If PlayerLayoutHandler doesn't support surface reuse, then surfaceObject is NULL and PlayerLayoutHandler must create a new surface.
     */
    void initLayout(RelativeLayout frameView, Surface surfaceObject);

    /*
    shouldReuseSurface tells whether the shared surfaceObject is passed to initLayout
     */
    boolean shouldReuseSurface();

    /*
    deinitLayout is used to destroy surface in PlayerLayoutHandler
     */
    void deinitLayout(RelativeLayout frameView);

}
