/*
 * Byte codes for video operations; t6usb puts the flip codes 3 and 4 into a flip header's command
 * field, choosing by display interface.
 */
package com.example.luke.t6dongle;

interface VIDEO_COMMAND
{
	byte VIDEO_CMD_NO_OP 			= 0x0;
	byte VIDEO_CMD_CLIP_PRIMARY 	= 0x1;
	byte VIDEO_CMD_CLIP_SECONDARY   = 0x2;
	byte VIDEO_CMD_FLIP_PRIMARY     = 0x3;
	byte VIDEO_CMD_FLIP_SECONDARY   = 0x4;
	byte VIDEO_CMD_BLT_SOURCETOMEM  = 0x5;
	byte VIDEO_CMD_BLT_MEMTOMEM     = 0x6;
	byte VIDEO_CMD_FB_DIRECT        = 0x7;
}
