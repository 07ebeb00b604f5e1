package com.example.luke.t6dongle;

/**
 * Hex text of byte buffers for the USB logs.
 */
class HexDump {
    /**
     * The first length bytes as two-digit upper-case hex, separated by spaces.
     */
    public static String dumpHexString(byte[] array, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0)
                text.append(' ');
            text.append(String.format("%02X", array[i] & 0xFF));
        }
        return text.toString();
    }
}
