/*
 * Holds a result code and a position; getPosInMs divides the position by 16, so 3200 gives 200.
 */
package com.ixnotec.opusvad.jni;

public class OpusVADResult {
	public int result;
	public long pos;

	public long getPosInMs()
	{
		return pos / 16;
	}
}
