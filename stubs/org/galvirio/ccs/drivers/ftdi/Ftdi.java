// Stand-in for the FTDI USB-serial adapter and its native driver, which can't be had here.
// It carries the serial line over TCP to the HOST:PORT that system property ftdi.<serial> names.
package org.galvirio.ccs.drivers.ftdi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Ftdi {

    private static final int EVENT_RXCHAR = 1;

    private Socket sock;
    private BufferedInputStream in;
    private OutputStream out;
    private int events;

    public void open(int index, String serial) throws DriverException {
        String addr = System.getProperty("ftdi." + serial);
        if (addr == null) {
            throw new DriverException("No FTDI device with serial " + serial);
        }
        int posn = addr.lastIndexOf(':');
        try {
            sock = new Socket(addr.substring(0, posn), Integer.parseInt(addr.substring(posn + 1)));
            in = new BufferedInputStream(sock.getInputStream());
            out = sock.getOutputStream();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    /**
     * In this stub, setBaudrate and setDataCharacteristics ignore their arguments because bytes
     * travel over TCP, whereas the FTDI driver sets the adapter's line speed and framing.
     */
    public void setBaudrate(int baud) {
    }

    public void setDataCharacteristics(int wordLength, int stopBits, int parity) {
    }

    public void enableEvents(int mask) {
        events = mask;
    }

    public int awaitEvent(int timeout) throws DriverException {
        try {
            if (in.available() == 0) {
                // Wait for a byte to arrive, then leave it buffered for read().
                sock.setSoTimeout(timeout);
                in.mark(1);
                if (in.read() < 0) {
                    return 0;
                }
                in.reset();
            }
            return events & EVENT_RXCHAR;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public int getQueueStatus() throws DriverException {
        try {
            return in.available();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public int read(byte[] buff, int offs, int leng) throws DriverException {
        try {
            return in.read(buff, offs, leng);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public void write(byte[] buff, int offs, int leng) throws DriverException {
        try {
            out.write(buff, offs, leng);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public void close() throws DriverException {
        try {
            sock.close();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

}
