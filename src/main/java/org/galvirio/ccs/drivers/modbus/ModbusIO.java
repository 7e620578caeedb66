/*
 * Byte transport for Modbus exchanges: open a link, send a command and collect its reply within a
 * timeout, discard pending input, close.
 */
package org.galvirio.ccs.drivers.modbus;

import org.galvirio.ccs.drivers.commons.DriverException;

public interface ModbusIO {
    
    public void open(String address, int baud) throws DriverException;
    
    public void close() throws DriverException;
    
    public int send(byte [] cmnd, byte [] resp, int timeout) throws DriverException;

    public void flush() throws DriverException;
    
}
