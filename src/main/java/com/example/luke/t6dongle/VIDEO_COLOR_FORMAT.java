/*
 * Byte codes naming pixel formats; the values leave gaps, such as 0x04 then 0x06, so they do not
 * form a dense range.
 */
package com.example.luke.t6dongle;

interface VIDEO_COLOR_FORMAT {
    byte VIDEO_COLOR_YUYV                   = 0x00;
    byte VIDEO_COLOR_YV12                   = 0x04;

    byte VIDEO_COLOR_NV12     =  0x06;

    byte VIDEO_COLOR_RGB32                  = 0x08;
    byte VIDEO_COLOR_RGB24                  = 0x09;

    byte VIDEO_COLOR_YUV24 			= 0x0A;
    byte VIDEO_COLOR_YUV444 		= 0x0B;

    byte VIDEO_COLOR_JPEG     	= 0x0D;
}
