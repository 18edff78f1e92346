package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

import com.telvinex.OSMPPlayer.VOOSMPThumbnail;

/**
 * Provide the thumbnail data information which could be accessed by player's client application,
 * it is the implementation of VOOSMPThumbnail.
 */
class VOOSMPThumbnailImpl implements VOOSMPThumbnail {

    private byte[] tbData;
    private int dataSize;
    private int width;
    private int height;
    private int timeStamp;

    /**
     * Instantiates a VOOSMPThumbnailImpl object
     */
    public VOOSMPThumbnailImpl() {
        tbData = null;
        dataSize = 0;
        width = 0;
        height = 0;
        timeStamp = 0;
    }

    /**
     * Instantiates a VOOSMPThumbnailImpl object with the given values.
     */
    public VOOSMPThumbnailImpl(byte[] tbData, int dataSize, int width, int height, int timeStamp) {
        this.tbData = tbData;
        this.dataSize = dataSize;
        this.width = width;
        this.height = height;
        this.timeStamp = timeStamp;
    }

    /**
     * parse the input thumbnail data information into VOOSMPThumbnail
     *
     * @return true if parse success, otherwise return false
     */
    public boolean parse(Parcel p) {
        if (p == null) {
            return false;
        }

        // The parcel is rewound so it is read from its start whatever its current position is.
        p.setDataPosition(0);

        // Field order must match the writer: size, bytes, width, height, then a long timestamp.
        dataSize = p.readInt();
        // For a size of zero or less, the byte array is not read and any earlier data array stays
        // in place.
        if (dataSize > 0) {
            tbData = new byte[dataSize];
            p.readByteArray(tbData);
        }

        width = p.readInt();
        height = p.readInt();

        // The timestamp is written as a long but stored as an int, so values outside the int range
        // are truncated.
        timeStamp = (int)p.readLong();

        return true;
    }

    /**
     * Return the thumbnail data array, thumbnailData that is just to store the data array pointer,
     * does no allocation and copy, users should deal with proper thumbnail data type casting.
     *
     * @return thumbnail data array
     */
    @Override
    public byte[] getThumbnailData() {
        // The array is returned as is, so changes made by the caller are visible here.
        return tbData;
    }

    /**
     * Return the thumbnail data size
     *
     * @return thumbnail data size
     */
    @Override
    public int getDataSize() {
        return dataSize;
    }

    /**
     * Get the thumbnail frame's image width
     *
     * @return thumbnail frame's image width
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Get the thumbnail frame's image height
     *
     * @return the thumbnail frame's image height
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Get the thumbnail frame's start time stamp in a stream
     *
     * @return the thumbnail frame's start time stamp
     */
    @Override
    public int getTimestamp() {
        return timeStamp;
    }
}
