/*
 * Tests ModbusIONet against a j2mod TCP slave and a hand-run socket, and holds the helpers that
 * ModbusIOFtdiTest shares. startSlave serves two known registers, and command builds the matching
 * read request. failure opens a one-shot server socket that plays the device: it accepts the
 * driver's connection, writes a chosen reply or closes its output, then returns the
 * DriverException that send throws.
 */
package org.galvirio.ccs.drivers.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.junit.After;
import org.junit.Test;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ModbusIONetTest {

    /**
     * Starts a j2mod slave, unit 1 holding registers 0x1234 and 0x5678, and returns its port.
     */
    static int startSlave(boolean rtu) throws Exception {
        // Binds port 0 to learn a free port, then releases it so the slave can bind it; another
        // process could take it in between.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Registers sit at addresses 0 and 1 in the order added, so reading two from address 0
        // gives 0x1234 then 0x5678.
        SimpleProcessImage image = new SimpleProcessImage(1);
        image.addRegister(new SimpleRegister(0x1234));
        image.addRegister(new SimpleRegister(0x5678));
        // The third argument chooses RTU framing over TCP, which only the FTDI test asks for.
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(port, 1, rtu);
        slave.addProcessImage(1, image);
        slave.open();
        return port;
    }

    /**
     * Reads 2 holding registers of unit 1, between 6 header bytes and 2 CRC bytes.
     */
    static byte[] command() {
        // Bytes 6 to 11 are unit 1, function 3, start 0x0000, count 0x0002; the last two stay zero
        // until the FTDI send writes the CRC there.
        return new byte[] {0, 0, 0, 0, 0, 0, 0x01, 0x03, 0x00, 0x00, 0x00, 0x02, 0, 0};
    }

    /**
     * Stops every slave started by startSlave, so each test binds a fresh port.
     */
    @After
    public void stopSlaves() {
        ModbusSlaveFactory.close();
    }

    @Test
    public void readsHoldingRegisters() throws Exception {
        ModbusIONet io = new ModbusIONet();
        io.open("localhost", startSlave(false));
        byte[] resp = new byte[13];
        int leng = io.send(command(), resp, 1000);
        io.close();
        // 13 is the 6-byte header plus the 7 bytes that its length field counts.
        assertEquals(13, leng);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 7, 0x01, 0x03, 0x04, 0x12, 0x34, 0x56, 0x78}, resp);
    }

    @Test
    public void reportsBadReplies() throws Exception {
        // Transaction ID 1 differs from the request's 0, so send fails before it interprets the
        // rest.
        byte[] otherId = {0, 1, 0, 0, 0, 3, 0x01, (byte) 0x83, 0x02};
        // The header claims 100 bytes follow, more than the 7 left in a 13-byte buffer; only the
        // header is sent, so the error must come from the header alone.
        byte[] tooLong = {0, 0, 0, 0, 0, 100};
        ModbusIONet io = new ModbusIONet();
        assertEquals("Transaction IDs don't match", failure(io, otherId, 13).getMessage());
        assertTrue(failure(io, new byte[0], 13) instanceof DriverTimeoutException);
        assertEquals("Read buffer too short", failure(io, tooLong, 13).getMessage());
        // With no reply bytes and the socket still open, send times out; with the output shut
        // (null reply), it instead sees end of stream.
        assertEquals("Connection closed", failure(io, null, 13).getMessage());
    }

    /**
     * Sends through io to a device that replies with the given bytes, or shuts its output when
     * they are null. The stand-in adapter DEV leads there too; it takes the port as baud rate.
     */
    static DriverException failure(ModbusIO io, byte[] reply, int respLeng) throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            int port = server.getLocalPort();
            System.setProperty("ftdi.DEV", "localhost:" + port);
            // The connect completes against the listening socket's backlog, so accept then returns
            // at once.
            io.open(io instanceof ModbusIOFtdi ? "DEV" : "localhost", port);
            try (Socket device = server.accept()) {
                if (reply == null) {
                    device.shutdownOutput();
                } else {
                    // The reply is written before the request goes out; it waits in the socket
                    // buffer until send reads it.
                    device.getOutputStream().write(reply);
                }
                io.send(command(), new byte[respLeng], 200);
            } finally {
                // Closing in finally releases the driver's socket even when send throws, as it
                // does in every expected case.
                io.close();
            }
        } catch (DriverException e) {
            return e;
        }
        // Reached only if send returned normally; the return satisfies the compiler.
        fail("No exception");
        return null;
    }

}
