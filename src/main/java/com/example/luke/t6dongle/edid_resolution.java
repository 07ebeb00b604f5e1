/*
 * Shared static height and width values, both starting at zero.
 */
package com.example.luke.t6dongle;

class edid_resolution {
    public static int height = 0;           // height
    public static int width = 0;           // width
}
