package com.example.luke.t6dongle;

/**
 * Static and process-wide; the default of 10 is held as a long.
 */
class frame_rate
{
    // video frame rate
    public static long value = 10;
}
