// Stand-in for the OSMP player SDK's audio format holder (the SDK is not served).
package com.telvinex.OSMPUtils;

/**
 * Mutable holder of sample rate, channel count and sample bits, set by the constructor or the
 * setters.
 */
public class voOSAudioFormatImpl implements voOSAudioFormat {
    private int mSampleRate;
    private int mChannels;
    private int mSampleBits;

    public voOSAudioFormatImpl(int sampleRate, int channels, int sampleBits) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mSampleBits = sampleBits;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    @Override
    public int getSampleBits() {
        return mSampleBits;
    }

    public void setSampleBits(int sampleBits) {
        mSampleBits = sampleBits;
    }
}
