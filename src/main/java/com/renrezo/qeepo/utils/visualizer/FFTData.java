/*
 * Wraps a byte array in a public field, keeping the passed reference.
 */
package com.renrezo.qeepo.utils.visualizer;

public class FFTData {
	public FFTData(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public byte[] bytes;
}
