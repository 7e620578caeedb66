/*
 * Checked driver exception carrying either a message or a wrapped underlying cause.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }

    public DriverException(Throwable cause) {
        super(cause);
    }

}
