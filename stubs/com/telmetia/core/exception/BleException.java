// Stand-in for the Telmetia core library (com.telmetia.core), which is not served: the error that
// the BLE controller reports.
package com.telmetia.core.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
