package com.google.android.exoplayer2.upstream;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds timed byte-count samples for one load, keyed to when that load started.
 */
public final class ThroughputMeasurement {

  /**
   * Inner (non-static) class, so each Sample is tied to an enclosing ThroughputMeasurement
   * instance.
   */
  public class Sample {
    private int bytesTransferred = 0;
    private int sampleBucketSizeMs = 0;

    public Sample(int bytesTransferred, int sampleBucketSizeMs) {
      this.bytesTransferred = bytesTransferred;
      this.sampleBucketSizeMs = sampleBucketSizeMs;
    }

    public int getBytesTransferred() { return this.bytesTransferred; }
    public int getSampleBucketSizeMs() { return this.sampleBucketSizeMs; }

    /**
     * Example: 125000 bytes over 500 ms is 1,000,000 bits / 500,000 = 2 Mbps. A zero bucket size
     * divides by zero and gives Infinity or NaN rather than throwing.
     */
    public float getSpeedInMbps() {
      //When converting from bits to megabits (Mb) it is common to use a factor of 1000 rather than 1024.
      //When converting from milliseconds to seconds, computer science uses a factor of 1000.

      //NOTE -- 8 converts bytes to bits; bits per ms are kilobits per second,
      //        so one more factor of 1000 gives Mbps
      return this.bytesTransferred * 8.0F / (this.sampleBucketSizeMs * 1000.0F);
    }
  }

  /**
   * Upper bound in milliseconds for one sample bucket; addSample does not enforce it.
   */
  public final static int SAMPLE_BUCKET_SIZE_MAX_MS = 500;

  private ArrayList<Sample> samples = new ArrayList<>();
  private long loadStartTimeMs = 0;

  public ThroughputMeasurement(long loadStartTimeMs) { this.loadStartTimeMs = loadStartTimeMs; }

  /**
   * Samples are appended in call order, with no checks on the values.
   */
  public void addSample(int bytesTransferred, int sampleBucketSizeMs) {
    this.samples.add(new ThroughputMeasurement.Sample(bytesTransferred, sampleBucketSizeMs));
  }

  public boolean isEmpty() { return samples.isEmpty(); }

  /**
   * Returns the live internal list, so changes made through it affect this measurement.
   */
  public List<ThroughputMeasurement.Sample> getSampleList() { return samples; }

  public long getLoadStartTimeMs() { return loadStartTimeMs; }
}
