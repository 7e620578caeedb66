/*
 * Exchanges Modbus frames over an FTDI serial link. Command and reply buffers share one layout:
 * six leading bytes are skipped, the frame follows, and the command's last two bytes receive a
 * CRC. The end of a reply is found by a gap in incoming data, not by a length field.
 */
package org.galvirio.ccs.drivers.modbus;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.ftdi.Ftdi;

public class ModbusIOFtdi implements ModbusIO {

    private static final int PACKET_INTERVAL = 100; // In millisecs.

    private final Ftdi ftdi = new Ftdi();

    @Override
    public void open(String serial, int baud) throws DriverException {
        ftdi.open(0, serial);
        ftdi.setBaudrate(baud);
        ftdi.setDataCharacteristics(8, 0, 0);
        ftdi.enableEvents(1);
    }

    @Override
    public void close() throws DriverException {
        ftdi.close();
    }

    @Override
    public int send(byte[] cmnd, byte[] resp, int timeout)
            throws DriverException {
        write(cmnd);
        return read(resp, timeout);
    }

    private void write(byte[] command) throws DriverException {
        int leng = command.length;
        // The CRC covers bytes 6 to leng-3 and is stored in the last two; e.g. a 14-byte command
        // checksums bytes 6..11, stores the CRC at 12 and 13, and sends 8 bytes from offset 6.
        CRC16.generateStd(command, 6, leng - 6 - 2, command, leng - 2);
        ftdi.write(command, 6, leng - 6);
    }

    private int read(byte[] buff, int timeout) throws DriverException {
        int posn = 6;
        for (;;) {
            if (ftdi.awaitEvent(timeout) == 0) {
                break;
            }
            int leng = ftdi.getQueueStatus();
            if ((posn + leng) > buff.length) {
                throw new DriverException("Read buffer is too short");
            }
            posn += ftdi.read(buff, posn, leng);
            // After the first data arrives only a 100 ms wait is allowed, so a pause that long is
            // taken as the end of the reply.
            timeout = PACKET_INTERVAL;
        }
        if (posn == 6) {
            throw new DriverTimeoutException("Read timed out");
        }
        // Running the CRC over the payload together with its received checksum yields zero when
        // the two agree.
        if (CRC16.generateStd(buff, 6, posn - 6) != 0) {
            throw new DriverException("Reply checksum error");
        }
        return posn;
    }

    @Override
    public void flush() throws DriverException {
        int count = ftdi.getQueueStatus();
        if (count > 0) {
            byte[] buff = new byte[count];
            ftdi.read(buff, 0, count);
        }
    }

}
