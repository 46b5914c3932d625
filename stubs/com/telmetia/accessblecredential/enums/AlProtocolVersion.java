// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential), the BLE
// protocol to the lock, which cannot be had here: the lock protocol versions.
package com.telmetia.accessblecredential.enums;

public enum AlProtocolVersion {
    PLATINUM_V1,
    PLATINUM_V2,
    PLATINUM_V3
}
