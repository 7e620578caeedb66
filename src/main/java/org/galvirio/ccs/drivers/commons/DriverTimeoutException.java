/*
 * Subtype of DriverException that the tests expect when no reply arrives in time.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverTimeoutException extends DriverException {

    public DriverTimeoutException(String message) {
        super(message);
    }

}
