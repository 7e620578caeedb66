/*
 * Tests ModbusIOFtdi by pointing serial FT01 or DEV, through system property ftdi.<serial>, at a
 * TCP endpoint that the Ftdi class connects to. The good-path test talks to a j2mod slave using
 * RTU framing, so the reply carries a CRC. The bad-path test uses the shared failure helper from
 * ModbusIONetTest to feed crafted replies.
 */
package org.galvirio.ccs.drivers.modbus;

import static org.galvirio.ccs.drivers.modbus.ModbusIONetTest.failure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.junit.After;
import org.junit.Test;

import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ModbusIOFtdiTest {

    @After
    public void stopSlaves() {
        ModbusSlaveFactory.close();
    }

    @Test
    public void readsHoldingRegisters() throws Exception {
        System.setProperty("ftdi.FT01", "localhost:" + ModbusIONetTest.startSlave(true));
        ModbusIOFtdi io = new ModbusIOFtdi();
        io.open("FT01", 9600);
        byte[] cmnd = ModbusIONetTest.command();
        byte[] resp = new byte[16];
        int leng = io.send(cmnd, resp, 1000);
        io.close();
        // send must have filled the two trailing command bytes with the CRC of 01 03 00 00 00 02,
        // stored low byte first.
        assertArrayEquals(new byte[] {(byte) 0xc4, 0x0b}, Arrays.copyOfRange(cmnd, 12, 14));
        // 15 is 6 header bytes plus 9 RTU bytes: unit, function, count 4, four data bytes and two
        // CRC bytes.
        assertEquals(15, leng);
        assertArrayEquals(new byte[] {0x01, 0x03, 0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x81, 0x07},
                          Arrays.copyOfRange(resp, 6, 15));
    }

    @Test
    public void reportsBadReplies() throws Exception {
        ModbusIOFtdi io = new ModbusIOFtdi();
        DriverException e = failure(io, new byte[0], 16);
        assertTrue(e instanceof DriverTimeoutException);
        assertEquals("Read timed out", e.getMessage());
        // Same bytes as the good reply except that the last CRC byte is 0x08, not 0x07.
        byte[] reply = {0x01, 0x03, 0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x81, 0x08};
        assertEquals("Reply checksum error", failure(io, reply, 16).getMessage());
        // A 14-byte buffer is one byte short of the 15 that this 9-byte reply needs after the 6
        // header bytes.
        assertEquals("Read buffer is too short", failure(io, reply, 14).getMessage());
    }

}
