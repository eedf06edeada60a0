/*
 * Loads the native gpuimage library and exposes its YUV-to-RGB pixel converters.
 */
package com.linecorp.bravo.gl.gpuimage;

public class GPUImageNativeLibrary {
	static {
		System.loadLibrary("gpuimage-library");
	}
	
    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);
	public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);
}
