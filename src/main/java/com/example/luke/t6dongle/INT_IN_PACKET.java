/*
 * Parses a little-endian status packet: a 32-bit function mask, whose bit 0x04 sets video_func,
 * then two 8-byte blocks, where bit 0x08 in the last byte of the second block sets
 * jpeg_decoder_error.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class INT_IN_PACKET
{
    private int FuncIdMask;
    private byte[] Cpu = new byte[8];
    private byte[] Video = new byte[8];
    private byte[] Mac = new byte[8];
    private byte[] Audio = new byte[8];
    private byte[] Serial = new byte[8];
    private byte[] Padding = new byte[20];
    public boolean video_func = false;
    public int Fence_id = 0;
    public boolean jpeg_decoder_error = false;

    public void Deserialize(ByteBuffer buffer)
    {
        // Rewinds first, so parsing starts at byte 0 whatever the position; fewer than 20 bytes
        // makes get throw BufferUnderflowException.
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        FuncIdMask = buffer.getInt();
        if ((FuncIdMask& 0x04) == 0x04)
            video_func = true;
        else
            video_func = false;
        buffer.get(Cpu,0,8);
        buffer.get(Video,0,8);
        if((Video[7] & 0x08) == 0x08)
            jpeg_decoder_error = true;
        else
            jpeg_decoder_error =false;
    }
}
