package com.example.luke.t6dongle;

/**
 * Static selection state shared process-wide; zero until assigned.
 */
class resolution_setting {
    //the current selected resolution index
    public static int index = 0;
    public static int height = 0;           // height
    public static int width = 0;           // width
}
