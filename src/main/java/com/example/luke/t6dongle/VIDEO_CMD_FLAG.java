package com.example.luke.t6dongle;

/**
 * Single-bit flags; bit 7 needs a byte cast and equals -128.
 */
interface VIDEO_CMD_FLAG {
    byte FLAG_BIT_0 = 1 << 0;
    byte FLAG_BIT_1 = 1 << 1;
    byte FLAG_BIT_2 = 1 << 2;
    byte FLAG_BIT_3 = 1 << 3;
    byte FLAG_BIT_4 = 1 << 4;
    byte FLAG_BIT_5 = 1 << 5;
    byte FLAG_BIT_6 = 1 << 6;
    byte FLAG_RESET_JPEG = (byte) (1 << 7);  // 0x80, Force the JPEG Engine to reset.
}
