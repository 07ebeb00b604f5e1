/*
 * JNI binding to a native JPEG encoder in library myJNI, loaded when the class initializes.
 */
package com.example.luke.t6dongle;

public class TurboJpegEncoder {
    public native int JpegturboEncode(int width , int height, int pitch, int format, byte[]  rgb_bits, byte[]  jpeg_bits, int quality);
    static {
        System.loadLibrary("myJNI");
    }
}
