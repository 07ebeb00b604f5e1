/*
 * Host stand-in for the USB display adapter and the monitor behind it, which this machine lacks.
 * Its Connection shadow of UsbDeviceConnection answers the vendor requests that t6usb sends from
 * the adapter's own state, keeps what it is told, and reassembles the frames sent in bulk. Its Usb
 * shadow of UsbManager keeps the app's permission request for the user to answer.
 */
package com.example.luke.t6dongle.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DisplayAdapter {
    /** The adapter plugged in now; connections that the app opens talk to it. */
    public static volatile DisplayAdapter plugged;

    /** The modes the adapter can drive: width, height, refresh. */
    public final List<int[]> modes = new ArrayList<>(Arrays.asList(new int[][] {
            {640, 480, 60}, {800, 600, 60}, {1024, 768, 60}, {1280, 720, 60}, {1280, 1024, 60},
            {1366, 768, 60}, {1600, 900, 60}, {1680, 1050, 60}, {1920, 1080, 60}}));
    /** The monitor's EDID, read on the ROM's display interface. */
    public final byte[] edid;
    public int ramMiB = 64;
    /** The display interface that the ROM section names, 0 or 1; any other value names none. */
    public int romInterface = 0;
    /** Vendor requests that the adapter stalls. */
    public final Set<Integer> stalled = new HashSet<>();
    public volatile boolean connected = true;
    public final UsbDevice device;

    /** What it was told: monitor power, the mode shown, the timing block, audio and readiness. */
    public int power = -1;
    public int mode = -1;
    public byte[] timing;
    public byte[] audio;
    public volatile boolean ready;
    public int jpegResets;
    public volatile boolean closed;
    public int shownWidth, shownHeight;
    public final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> bulkSizes = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** One frame as the adapter received it: the bulk header, the flip header and the JPEG. */
    public static class Frame {
        public final int payloadLength, payloadAddress, command, payloadSize, fenceId, targetFormat;
        public final int pitch, uvPitch, offset, uvOffset, vOffset, sourceFormat;
        public final byte[] jpeg;

        Frame(ByteBuffer data) {
            payloadLength = data.getInt(4);
            payloadAddress = data.getInt(8);
            command = data.getInt(32);
            payloadSize = data.getInt(36);
            fenceId = data.getInt(40);
            targetFormat = data.getInt(44);
            pitch = data.getShort(48);
            uvPitch = data.getShort(50);
            offset = data.getInt(52);
            uvOffset = data.getInt(56);
            vOffset = data.getInt(60);
            sourceFormat = data.getInt(64);
            jpeg = Arrays.copyOfRange(data.array(), 80, 80 + payloadSize - 1024);
        }
    }

    public DisplayAdapter(int monitorWidth, int monitorHeight) {
        edid = edidFor(monitorWidth, monitorHeight);
        UsbInterface usbInterface = new UsbInterface(0, 0, "video", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 64, 1),
                new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x82, 3, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0711, 0x5600, 0xEF, 2, 1,
                "adapter", "USB display adapter", "1.0", new UsbConfiguration[] {configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs an adapter with a monitor of the given preferred mode into the phone. */
    public static DisplayAdapter plugIn(Context context, int width, int height, boolean permission) {
        plugged = new DisplayAdapter(width, height);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(plugged.device, permission);
        return plugged;
    }

    public void unplug(Context context) {
        connected = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /** EDID 1.3 whose first detailed timing is the preferred width x height at 60 Hz. */
    public static byte[] edidFor(int width, int height) {
        byte[] e = new byte[128];
        for (int i = 1; i < 7; i++)
            e[i] = (byte) 0xFF;
        e[18] = 1;
        e[19] = 3;
        e[24] = 0x0A;
        int hBlank = 160, vBlank = 35;
        int clock = (width + hBlank) * (height + vBlank) * 60 / 10000;
        byte[] dtd = {(byte) clock, (byte) (clock >> 8), (byte) width, (byte) hBlank,
                (byte) (((width >> 4) & 0xF0) | ((hBlank >> 8) & 0x0F)), (byte) height,
                (byte) vBlank, (byte) (((height >> 4) & 0xF0) | ((vBlank >> 8) & 0x0F)),
                48, 32, 0x35, 0, 0, 0, 0, 0, 0, 0x1E};
        System.arraycopy(dtd, 0, e, 0x36, dtd.length);
        seal(e);
        return e;
    }

    /** Sets the checksum byte so that the block sums to 0. */
    public static void seal(byte[] e) {
        int sum = 0;
        for (int i = 0; i < 127; i++)
            sum += e[i];
        e[127] = (byte) -sum;
    }

    synchronized int control(int request, int index, byte[] buf, int length) {
        if (!connected || stalled.contains(request))
            return -1;
        ByteBuffer out = buf == null ? null : ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        switch (request) {
            case 0xB3:
                Arrays.fill(buf, 0, length, (byte) 0);
                if (romInterface == 0 || romInterface == 1)
                    buf[0x58 + 4 * romInterface] = 1;
                return length;
            case 0x88:
                buf[0] = (byte) ramMiB;
                return 1;
            case 0x80:
                if (index != romInterface)
                    return -1;
                System.arraycopy(edid, 0, buf, 0, Math.min(length, 128));
                return Math.min(length, 128);
            case 0x84:
                out.putInt(0, modes.size());
                return 4;
            case 0x89:
            case 0x85: {
                int size = request == 0x89 ? 32 : 8;
                for (int i = 0; i < modes.size() && (i + 1) * size <= length; i++) {
                    int[] m = modes.get(i);
                    if (size == 32) {
                        out.putShort(i * 32 + 4, (short) m[2]).putShort(i * 32 + 8, (short) m[0]);
                        out.putShort(i * 32 + 16, (short) m[1]);
                    } else {
                        out.put(i * 8, (byte) i).put(i * 8 + 1, (byte) 0).putShort(i * 8 + 2, (short) m[0]);
                        out.putShort(i * 8 + 4, (short) m[1]).putShort(i * 8 + 6, (short) m[2]);
                    }
                }
                return Math.min(length, modes.size() * size);
            }
            case 0x86:
                jpegResets++;
                return length;
            case 0x03:
                power = index;
                return 0;
            case 0x08:
                if (index >= modes.size())
                    return -1;
                mode = index;
                shownWidth = modes.get(index)[0];
                shownHeight = modes.get(index)[1];
                return 0;
            case 0x12:
                timing = Arrays.copyOf(buf, 32);
                shownWidth = out.getShort(8) & 0xFFFF;
                shownHeight = out.getShort(16) & 0xFFFF;
                return 32;
            case 0x24:
                audio = Arrays.copyOf(buf, length);
                return length;
            case 0x31:
                ready = true;
                return 0;
            default:
                return -1;
        }
    }

    synchronized int bulkOut(byte[] buf, int offset, int length) {
        if (!connected)
            return -1;
        bulkSizes.add(length);
        received.write(buf, offset, length);
        if (received.size() >= 32) {
            ByteBuffer data = ByteBuffer.wrap(received.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (data.capacity() >= 32 + data.getInt(4)) {
                frames.add(new Frame(data));
                received.reset();
            }
        }
        return length;
    }

    /** The phone's USB service, which keeps the app's permission request for the user to answer. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        /** The device that the app asked permission for, until the user answers. */
        public static volatile UsbDevice asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked = device;
        }
    }

    /** The adapter's side of each connection that the app opens. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private final DisplayAdapter adapter = plugged;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return adapter.control(request & 0xFF, index, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return adapter.bulkOut(buffer, 0, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return adapter.bulkOut(buffer, offset, length);
        }

        @Implementation
        protected void close() {
            adapter.closed = true;
        }
    }
}
