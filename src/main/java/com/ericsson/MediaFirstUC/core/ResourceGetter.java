/*
 * Holds one app-wide provider of resource ids and views, which a concrete subclass supplies by
 * overriding these methods. Any method the subclass leaves alone throws
 * UnsupportedOperationException.
 */
package com.ericsson.MediaFirstUC.core;

import android.view.View;

/**
 * The Module provide general resource ids
 */
public abstract class ResourceGetter {

    private static ResourceGetter instance;

    /**
     * Each subclass construction replaces the stored instance, so getInstance returns the most
     * recently built subclass.
     */
    protected ResourceGetter()
    {
        instance = this;
    }

    /**
     * Returns null until some subclass has been constructed.
     */
    public static ResourceGetter getInstance()
    {
        return instance;
    }

    public int getProductSmallIconId() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public int getVideoFrameId() {
        throw new UnsupportedOperationException("Not implemented");
    }

    public int getWebFrameId() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * @return The View object.
     */
    public View getVideoFrameView() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * @return The View object.
     */
    public View getWebFrameView() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Get system scroll view resource id.
     */
    public int getScrollViewId()
    {
        throw new UnsupportedOperationException("Not implemented");
    }
    public int getPipFrameId() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * @return The View object.
     */
    public View getPipFrameView() {
        throw new UnsupportedOperationException("Not implemented");
    }
}
