/*
 * Converts between a 16-bit short and two big-endian bytes; for example 0x1234 is stored as 0x12
 * then 0x34.
 */
package org.galvirio.ccs.utilities.conv;

public class Convert {

    public static short bytesToShortBE(byte[] buff, int offs) {
        return (short) ((buff[offs] << 8) | (buff[offs + 1] & 0xff));
    }

    public static void shortToBytesBE(short value, byte[] buff, int offs) {
        buff[offs] = (byte) (value >> 8);
        buff[offs + 1] = (byte) value;
    }

}
