package com.example.luke.t6dongle;

/**
 * Static, so one quality factor is shared process-wide; default 75.
 */
class encoder_quality
{
    // video encoder quality factor
    public static int value = 75;
}
