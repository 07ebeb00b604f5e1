/*
 * Holds the fields of a bulk command header and writes them little-endian into a newly allocated
 * buffer: five 32-bit ints, then 12 padding bytes, 32 bytes in all.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BULK_CMD_HEADER
{
    int Signature;
    int PayloadLength;
    int PayloadAddress;
    int PacketLength;
    int Reserved2;
    byte[] Padding = new byte[12];

    /**
     * size must be at least 32 or put throws BufferOverflowException; the buffer is returned with
     * its position at 32, just after the header.
     */
    public ByteBuffer serialize(int size)
    {
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.rewind();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(this.Signature);
        buf.putInt(this.PayloadLength);
        buf.putInt(this.PayloadAddress);
        buf.putInt(this.PacketLength);
        buf.putInt(this.Reserved2);
        buf.put(this.Padding);
        return buf;
    }
}
