// Stand-in for the Telmetia BLE credential library (com.telmetia.accessblecredential): the keys and
// storage that the library is configured with.
package com.telmetia.accessblecredential.communication

import android.content.Context
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import com.telmetia.alsecurity.interfaces.IAlSecureStorage

interface IAlBLEConfig {
    val keyManager: IAlKeyManagement
    val secureStorage: IAlSecureStorage
    val sessionKeyReference: String
    val deviceKeyReference: String
    val context: Context
}
