/*
 * Drives t6usb directly against a plugged DisplayAdapter, whose control() answers each vendor
 * request from the adapter's own fields. Each test corrupts EDID bytes, stalls requests or changes
 * the mode list, then checks the result codes and the requests the adapter received. It covers
 * EDID checks and the optimal resolution, the timing-table lookup, the mode index, setting modes
 * and timing, the JPEG reset, the frame headers and bulk chunking, and the ROM interface choice.
 * It also covers the RAM size, the interrupt packet flags, and the cpuinfo lookup in
 * SettingActivity.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbManager;
import com.example.luke.t6dongle.host.DisplayAdapter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class T6usbTest extends AppTest {
    DisplayAdapter adapter;
    t6usb usb;

    @Before
    public void open() {
        adapter = DisplayAdapter.plugIn(app(), 1920, 1080, true);
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // Endpoint 1 is the bulk OUT endpoint 0x01, type 2.
        usb = new t6usb(manager.openDevice(adapter.device), adapter.device.getInterface(0).getEndpoint(1), (byte) 0);
    }

    long[] optimal(byte[] edid) {
        ByteBuffer size = usb.GetOptimalResolution(edid);
        // The buffer holds two longs, width then height, read from the start.
        size.rewind();
        return new long[] {size.getLong(), size.getLong()};
    }

    @Test
    public void edidIsCheckedInOrderAndGivesTheOptimalResolution() {
        byte[] edid = new byte[128];
        // 0 means valid; the fresh adapter's EDID comes from edidFor(1920, 1080).
        assertEquals(0, usb.GetDisplayEdid(edid));
        assertArrayEquals(new long[] {1920, 1080}, optimal(edid));
        // Copied into place because the adapter's edid array is final.
        System.arraycopy(DisplayAdapter.edidFor(1366, 768), 0, adapter.edid, 0, 128);
        assertEquals(0, usb.GetDisplayEdid(edid));
        assertArrayEquals(new long[] {1366, 768}, optimal(edid));
        // Changing the checksum byte leaves a nonzero sum, which gives 3.
        adapter.edid[127]++;
        assertEquals(3, usb.GetDisplayEdid(edid));
        // Revision 2, resealed, is still accepted.
        adapter.edid[19] = 2;
        DisplayAdapter.seal(adapter.edid);
        assertEquals(0, usb.GetDisplayEdid(edid));
        // Byte 24 is zeroed without resealing, yet the result is 2, not 3, so this check runs
        // before the checksum check.
        adapter.edid[24] = 0;
        assertEquals(2, usb.GetDisplayEdid(edid));
        // A bad header byte gives 1, ahead of both later checks.
        adapter.edid[7] = 1;
        assertEquals(1, usb.GetDisplayEdid(edid));
        // A stalled EDID read (0x80) gives -1.
        adapter.stalled.add(0x80);
        assertEquals(-1, usb.GetDisplayEdid(edid));
    }

    @Test
    public void timingEntryIsCopiedOnlyWhenItMatches() {
        byte[] timing = new byte[32];
        // The entry is little-endian, as request 0x89 writes it: refresh at 4, width at 8, height
        // at 16.
        assertEquals(0, usb.GetResolutionTiming(1366, 768, timing));
        ByteBuffer entry = ByteBuffer.wrap(timing).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(new int[] {60, 1366, 768}, new int[] {entry.getShort(4), entry.getShort(8), entry.getShort(16)});
        byte[] untouched = new byte[32];
        // No mode matches, so the result is 0 and the buffer stays untouched.
        assertEquals(0, usb.GetResolutionTiming(1000, 700, untouched));
        assertArrayEquals(new byte[32], untouched);
        adapter.stalled.add(0x89);
        assertEquals(-1, usb.GetResolutionTiming(1366, 768, timing));
        adapter.stalled.clear();
        // 2048 modes × 32 = 65536 bytes, more than the 16-bit length of a control transfer allows,
        // so the read must fail.
        while (adapter.modes.size() <= 0xFFFF / 32)
            adapter.modes.add(new int[] {1366, 768, 60});
        assertEquals(-1, usb.GetResolutionTiming(1366, 768, timing));
    }

    @Test
    public void modeIndexModeTimingAndJpegReset() {
        // 1366×768 is the sixth mode, so its index is 5; an unlisted size gives 8, the last of the
        // nine modes.
        assertEquals(5, usb.GetResolutionindex(1366, 768));
        assertEquals(8, usb.GetResolutionindex(1000, 700));
        // The adapter records power 1 and mode 5, which shows 1366×768.
        assertTrue(usb.SetVideoMode(5));
        assertArrayEquals(new int[] {5, 1, 1366, 768}, new int[] {adapter.mode, adapter.power, adapter.shownWidth, adapter.shownHeight});
        assertTrue(usb.ResetJpegEngine());
        assertEquals(1, adapter.jpegResets);
        // Stalls the power, mode-list and JPEG-reset requests.
        adapter.stalled.addAll(Arrays.asList(0x03, 0x85, 0x86));
        // It fails after the timing block reaches the adapter and before the audio (0x24) or ready
        // (0x31) request is sent.
        assertFalse(usb.SetVideoTiming(new byte[32]));
        assertNotNull(adapter.timing);
        assertNull(adapter.audio);
        assertFalse(adapter.ready);
        // A stalled mode list gives 0xFF, and so does an empty one.
        assertEquals((byte) 0xFF, usb.GetResolutionindex(1366, 768));
        assertFalse(usb.ResetJpegEngine());
        adapter.stalled.clear();
        adapter.modes.clear();
        assertEquals((byte) 0xFF, usb.GetResolutionindex(1366, 768));
    }

    @Test
    public void frameGoesOutWithBothHeadersIn4kPages() {
        // Bytes counting 0 to 255 show any misplaced or lost byte.
        byte[] jpeg = new byte[10000];
        for (int i = 0; i < jpeg.length; i++)
            jpeg[i] = (byte) i;
        // Fence id 7, buffer offset 0x2C00000 and payload address 0x100000.
        assertTrue(usb.FlipJpegFrame(1366, 768, jpeg, 7, 0x2C00000, 0x100000, (byte) 0));
        DisplayAdapter.Frame frame = adapter.frames.get(0);
        // The payload is 10000 JPEG bytes plus a 48-byte flip header plus 1024 more, 11072 in all;
        // payloadSize leaves out the header.
        assertArrayEquals(new int[] {10000 + 48 + 1024, 0x100000, VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY, 10000 + 1024, 7, 6, 13},
                new int[] {frame.payloadLength, frame.payloadAddress, frame.command, frame.payloadSize, frame.fenceId, frame.targetFormat, frame.sourceFormat});
        // 1366 rounds up to the next multiple of 16, 1376, and the second offset is offset + 768 ×
        // 1376 + 1024.
        assertArrayEquals(new int[] {1376, 1376, 0x2C00000, 0x2C00000 + 768 * 1376 + 1024, 0},
                new int[] {frame.pitch, frame.uvPitch, frame.offset, frame.uvOffset, frame.vOffset});
        assertArrayEquals(jpeg, frame.jpeg);
        // The 32-byte bulk header goes out alone, then the 11072-byte payload in 4096-byte pieces,
        // the last one 2880.
        assertEquals(Arrays.asList(32, 4096, 4096, 11072 - 8192), adapter.bulkSizes);
        adapter.unplug(app());
        assertFalse(usb.FlipJpegFrame(1366, 768, jpeg, 8, 0x2C00000, 0x100000, (byte) 0));
    }

    /**
     * Sends a tiny frame and returns the command the adapter recorded for it.
     */
    int flipCommand() {
        usb.FlipJpegFrame(32, 32, new byte[16], 0, 0, 0, (byte) 0);
        return adapter.frames.get(adapter.frames.size() - 1).command;
    }

    @Test
    public void romSectionPicksTheInterfaceAndRamSizeIsRead() {
        // The ROM section names interface 1, so flips use the secondary command.
        adapter.romInterface = 1;
        usb.SetRomDispInterface();
        assertEquals(VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY, flipCommand());
        // Naming no interface, or stalling the section read 0xB3, also leaves the secondary
        // command.
        adapter.romInterface = -1;
        usb.SetRomDispInterface();
        assertEquals(VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY, flipCommand());
        adapter.romInterface = 0;
        adapter.stalled.add(0xB3);
        usb.SetRomDispInterface();
        assertEquals(VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY, flipCommand());
        adapter.stalled.clear();
        // Only a readable section naming interface 0 gives the primary command.
        usb.SetRomDispInterface();
        assertEquals(VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY, flipCommand());
        // The default ramMiB is 64; stalling 0x88 gives 0.
        assertEquals(64, usb.GetRamSize());
        adapter.stalled.add(0x88);
        assertEquals(0, usb.GetRamSize());
    }

    @Test
    public void interruptPacketFlags() {
        INT_IN_PACKET packet = new INT_IN_PACKET();
        // Bit 0x04 of the int at 0 and bit 0x08 of byte 19 are set, with everything else zero.
        ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x04).put(19, (byte) 0x08);
        packet.Deserialize(data);
        assertTrue(packet.video_func && packet.jpeg_decoder_error);
        // All bits except those two are set, so each flag must read only its own bit.
        packet.Deserialize(data.putInt(0, ~0x04).put(19, (byte) ~0x08));
        assertFalse(packet.video_func || packet.jpeg_decoder_error);
    }

    @Test
    public void cpuInfoGivesTheValueOfTheFirstMatchingLine() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("0", settings.GetCpuHardWare("processor"));
        // A key with an empty value and a key with no matching line both give an empty string.
        assertEquals("", settings.GetCpuHardWare("power management"));
        assertEquals("", settings.GetCpuHardWare("no such key"));
    }
}
