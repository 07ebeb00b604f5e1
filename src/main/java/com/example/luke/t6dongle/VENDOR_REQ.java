/*
 * Byte codes for vendor requests: set, write and control commands sit at 0x01 to 0x31 (including
 * the audio engine at 0x24), while get, read, query and reset commands sit at 0x80 and above.
 */
package com.example.luke.t6dongle;

interface VENDOR_REQ {

    byte SPI_ROM_WRITE = 0x01;
    byte I2C_WRITE	= 0x02;
    byte SET_MONITOR_CTRL = 0x03;
    byte SET_CURSOR1_POS = 0x04;
    byte SET_CURSOR1_STATE = 0x05;
    byte SET_CURSOR2_POS = 0x06;
    byte SET_CURSOR2_STATE = 0x07;
    byte SET_RESOLUTION = 0x08;
    byte SET_CURSOR_SHAPE = 0x09;

    byte SET_CURSOR1_SHAPE = 0x10;
    byte SET_CURSOR2_SHAPE = 0x11;
    byte SET_RESOLUTION_DETAIL_TIMING = 0x12;
    byte WRITE_ROM_DATA = 0x13;
    byte SET_CANCEL_BULK_OUT = 0x14;

    //For USB Audio
    byte AUD_SET_ENGINE_STATE		= 0x24;

    /**
     * Values above 0x7F need a byte cast and are stored as negatives; for example, GET_EDID is
     * -128 and GET_MAC_ID is -125.
     */
    byte GET_EDID					= (byte) 0x80;
    byte I2C_READ					= (byte) 0x81;
    byte SPI_ROM_READ					= (byte) 0x82;
    byte GET_MAC_ID				= (byte) 0x83;
    byte GET_RESOLUTION_TABLE_NUM = (byte) 0x84;
    byte GET_RESOLUTION_TABLE_DATA = (byte) 0x85;
    byte RESET_JPEG_ENGINE	= (byte) 0x86;

    byte GET_RESOLUTION_TIMING_TABLE = (byte) 0x89;
    byte QUERY_VIDEO_RAM_SIZE		= (byte) 0x88;

    byte QUERY_SECTION_DATA		= (byte) (0xB3);
    byte SET_SOFTWARE_READY = (byte) 0x31;


}
