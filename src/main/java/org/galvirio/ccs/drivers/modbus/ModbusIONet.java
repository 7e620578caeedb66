/*
 * Exchanges Modbus frames over a TCP socket, writing a six-byte header of transaction ID, protocol
 * ID and length into the start of the caller's command buffer. Commands use the same layout as the
 * serial transport, but their two trailing checksum bytes are never sent. A reply is read header
 * first, then exactly as many further bytes as its length field gives, and send rejects it unless
 * its transaction ID matches the command's.
 */
package org.galvirio.ccs.drivers.modbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.utilities.conv.Convert;

public class ModbusIONet implements ModbusIO {

    private Socket sock;
    private InputStream in;
    private OutputStream out;

    @Override
    public void open(String host, int port) throws DriverException {
        try {
            sock = new Socket(host, port);
            in = sock.getInputStream();
            out = sock.getOutputStream();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    @Override
    public void close() throws DriverException {
        try {
            sock.close();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    @Override
    public int send(byte[] cmnd, byte[] resp, int timeout) throws DriverException {
        write(cmnd);
        int leng = read(resp, timeout);
        // write sets the command's ID to zero before sending, so the reply must carry ID zero.
        if (Convert.bytesToShortBE(resp, 0) != Convert.bytesToShortBE(cmnd, 0)) {
            throw new DriverException("Transaction IDs don't match");
        }
        return leng;
    }

    private void write(byte[] command) throws DriverException {
        Convert.shortToBytesBE((short) 0, command, 0); // Transact. ID.
        Convert.shortToBytesBE((short) 0, command, 2); // Protocol ID.
        // Length counts the bytes after the header, less the unsent checksum; a 14-byte command
        // gets length 6 and sends 12 bytes.
        int length = command.length - 6 - 2;
        Convert.shortToBytesBE((short) length, command, 4);
        try {
            out.write(command, 0, command.length - 2);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    private int read(byte[] buff, int timeout) throws DriverException {
        // Set on every read; a socket timeout of zero makes reads wait indefinitely.
        setTimeout(timeout);
        int posn = 0;
        int rqstLeng = 6;
        while (posn < rqstLeng) {
            if (buff.length < rqstLeng) {
                throw new DriverException("Read buffer too short");
            }
            // The timeout catch must come before the IOException catch because
            // SocketTimeoutException is a subclass of IOException.
            try {
                int leng = in.read(buff, posn, rqstLeng - posn);
                if (leng <= 0) {
                    throw new DriverException("Connection closed");
                }
                posn += leng;
            } catch (SocketTimeoutException e) {
                throw new DriverTimeoutException("Read timed out");
            } catch (IOException e) {
                throw new DriverException(e);
            }
            // Once the full header is in, extend the request by its length field
            if (posn >= rqstLeng && rqstLeng == 6) {
                // E.g. a length field of 5 raises the target to 11, and the buffer check at the
                // top of the loop then rejects any buffer shorter than that; a length of 0 ends
                // the read at six bytes.
                rqstLeng += Convert.bytesToShortBE(buff, 4);
            }
        }
        return posn;
    }

    @Override
    public void flush() throws DriverException {
        try {
            int count = in.available();
            if (count > 0) {
                byte[] buff = new byte[count];
                in.read(buff, 0, count);
            }
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    private void setTimeout(int timeout) throws DriverException {
        try {
            sock.setSoTimeout(timeout);
        } catch (SocketException e) {
            throw new DriverException(e);
        }
    }

}
