/*
 * Holds two int fields, one per display, both zeroed by its constructor.
 */
package com.example.luke.t6dongle;

class ROMDISPLAYSECTIONHDR {
    public int Display1Caps_LinkInterfaces;
    public int Display2Caps_LinkInterfaces;

    public ROMDISPLAYSECTIONHDR() {
        Display1Caps_LinkInterfaces = 0;
        Display2Caps_LinkInterfaces = 0;
    }
}
