package org.galvirio.ccs.drivers.modbus;

/**
 * The standard Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001.
 */
public class CRC16 {

    public static int generateStd(byte[] buff, int offs, int leng) {
        int crc = 0xffff;
        for (int j = offs; j < offs + leng; j++) {
            crc ^= buff[j] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Stores the CRC low byte first, so that the CRC over the bytes plus their CRC is zero.
     */
    public static void generateStd(byte[] buff, int offs, int leng, byte[] crcBuff, int crcOffs) {
        int crc = generateStd(buff, offs, leng);
        crcBuff[crcOffs] = (byte) crc;
        crcBuff[crcOffs + 1] = (byte) (crc >> 8);
    }

}
