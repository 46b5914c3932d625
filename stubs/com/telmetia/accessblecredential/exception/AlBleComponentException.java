// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): the error
// of a BLE operation that the peripheral cannot perform.
package com.telmetia.accessblecredential.exception;

public class AlBleComponentException extends Exception {
    public AlBleComponentException(String message) {
        super(message);
    }
}
