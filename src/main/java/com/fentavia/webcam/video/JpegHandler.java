/*
 * Declares native byte-array methods backed by the jpeghandler library, loaded once per class
 * initialization.
 */
package com.fentavia.webcam.video;

public class JpegHandler {
	static {
		System.loadLibrary("jpeghandler");
	}

	public native byte[] initRgb(int width, int height, int quality);

	public native byte[] initYuv(int width, int height, int quality);

	public native byte[] encodeRGB24(byte[] image);

	public native byte[] encodeYUV420SP(byte[] image);
}
