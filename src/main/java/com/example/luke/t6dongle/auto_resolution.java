/*
 * Shared static height, width and flag values, all starting at zero.
 */
package com.example.luke.t6dongle;

class auto_resolution {
    public static int height = 0;           // height
    public static int width = 0;           // width
    public static int flag =0;
}
