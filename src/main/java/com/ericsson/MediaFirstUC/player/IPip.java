/*
 * Sets an on-screen rectangle by position and size, and an integer id.
 */
package com.ericsson.MediaFirstUC.player;

public interface IPip {

    public void setLocation(int x, int y, int width, int height);

    public void setPipId(int id);
}
