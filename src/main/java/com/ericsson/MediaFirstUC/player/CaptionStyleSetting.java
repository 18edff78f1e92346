/*
 * Holds one set of caption display settings: typeface, colors, edge style, font size scale,
 * underline and a name, each starting from a fixed default. Every getter and setter is
 * synchronized on the instance, so a value written on one thread is seen by a reader on another,
 * though reading several fields is not atomic as a group.
 */
package com.ericsson.MediaFirstUC.player;

import android.graphics.Color;
import android.graphics.Typeface;

public class CaptionStyleSetting {
    /**
     * Edge type codes numbered 0 through 5 in declaration order; setEdgeType stores any int
     * without checking that it lies in this range.
     */
    public static final int EDGE_TYPE_NONE = 0;
    public static final int EDGE_TYPE_RAISED = EDGE_TYPE_NONE + 1;
    public static final int EDGE_TYPE_DEPRESSED = EDGE_TYPE_RAISED + 1;
    public static final int EDGE_TYPE_UNIFORM = EDGE_TYPE_DEPRESSED + 1;
    public static final int EDGE_TYPE_LEFT_DROP_SHADOW = EDGE_TYPE_UNIFORM + 1;
    public static final int EDGE_TYPE_RIGHT_DROP_SHADOW = EDGE_TYPE_LEFT_DROP_SHADOW + 1;

    /**
     * Built once at class load from the system default typeface in normal style.
     */
    public static final Typeface DEFAULT_TYPEFACE =
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    public static final int DEFAULT_FONT_COLOR = Color.WHITE;
    public static final int DEFAULT_EDGE_COLOR = Color.WHITE;
    /**
     * The window color starts fully transparent while the text background starts black.
     */
    public static final int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_EDGE_TYPE = EDGE_TYPE_NONE;
    /**
     * Default scale value is 100; setFontSizeScale accepts any int without clamping.
     */
    public static final int DEFAULT_FONT_SIZE_SCALE = 100;
    public static final boolean DEFAULT_IS_UNDERLINE = false;

    private Typeface typeface = DEFAULT_TYPEFACE;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private int fontColor = DEFAULT_FONT_COLOR;
    private int edgeColor = DEFAULT_EDGE_COLOR;
    private int windowColor = DEFAULT_WINDOW_COLOR;
    private int edgeType = DEFAULT_EDGE_TYPE;
    private int fontSizeScale = DEFAULT_FONT_SIZE_SCALE;
    private boolean isUnderline = DEFAULT_IS_UNDERLINE;

    /**
     * Has no default and stays null until setName is called.
     */
    private String name;

    public synchronized Typeface getTypeface() {
        return typeface;
    }

    public synchronized void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public synchronized int getBackgroundColor() {
        return backgroundColor;
    }

    public synchronized void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public synchronized int getFontColor() {
        return fontColor;
    }

    public synchronized void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public synchronized int getEdgeColor() {
        return edgeColor;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setEdgeColor(int edgeColor) {
        this.edgeColor = edgeColor;
    }

    public synchronized int getWindowColor() {
        return windowColor;
    }

    public synchronized void setWindowColor(int windowColor) {
        this.windowColor = windowColor;
    }

    public synchronized int getEdgeType() {
        return edgeType;
    }

    public synchronized void setEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    public synchronized int getFontSizeScale() {
        return fontSizeScale;
    }

    public synchronized void setFontSizeScale(int fontSizeScale) {
        this.fontSizeScale = fontSizeScale;
    }

    public synchronized boolean isUnderline() {
        return isUnderline;
    }

    public synchronized void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

}
