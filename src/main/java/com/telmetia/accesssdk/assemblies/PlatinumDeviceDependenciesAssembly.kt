package com.telmetia.accesssdk.assemblies

import com.telmetia.accessblecredential.ble.CredentialBLEDevice
import com.telmetia.accessblecredential.ble.CredentialBLEPeripheral
import com.telmetia.accessblecredential.communication.AlPlatinumMediator
import com.telmetia.accessblecredential.listeners.IOnPeripheralInteractionListener
import com.telmetia.accesssdk.actions.BLEManagerFactory
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.InitializableNoTourPayloadManagement
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R

/**
 * A manager dependencies assembly specific to the PlatinumDevice standard dependency injection pattern
 *
 * @property managerFactory A factory that provides references to objects a manager may need
 * @property device A device that has already been discovered
 * @property sdkConfiguration Provided SDK custom configuration options
 */
class PlatinumDeviceDependenciesAssembly(
    managerFactory: BLEManagerFactory,
    val device: CredentialBLEDevice,
    val sdkConfiguration: SDKConfiguration
) : ManagerDependenciesAssembly(managerFactory) {

    /**
     * A reference to a credential BLE peripheral
     */
    lateinit var credentialBLEPeripheral: CredentialBLEPeripheral

    /**
     * A reference to the singleton payload manager
     */
    var initializablePayloadManager: InitializableNoTourPayloadManagement = managerFactory.singletonManagerFactory.initializableNoTourPayloadManager
        /**
         * This is fetched before the init block below, so the payload manager is obtained even
         * when construction then fails for lack of a Bluetooth device.
         */
        private set

    /**
     * Construction either assigns credentialBLEPeripheral or throws, so on any constructed
     * instance the lateinit property is set when getPlatinumMediator reads it. Each
     * getPlatinumMediator call builds a new AlPlatinumMediator around that same peripheral.
     */
    init {
        device.getBluetoothDevice()?.let {
            credentialBLEPeripheral = CredentialBLEPeripheral(
                it,
                device.getSerialNumber(),
                device.getDeviceProtocolVersion(),
                sdkConfiguration.application.applicationContext
            )
        } ?: run {
            AlLog.e("An attempt was made to initialize a PlatinumDevice without a Bluetooth device in the provided CredentialBLEDevice")
            // A CredentialBLEDevice without a Bluetooth device is reported as OPERATION_FAILED,
            // whereas a missing analytics provider in the base class is reported as GENERAL_ERROR.
            throw MobileAccessException(
                Exception(),
                MobileAccessExceptionType.OPERATION_FAILED,
                StringHelper.getString(R.string.unable_to_initialize_object_error_description),
                    StringHelper.getString(R.string.no_bluetooth_device_provided_failure_reason),
                    StringHelper.getString(R.string.default_recovery_suggestion)
            )
        }
    }

    /**
     * This method gets the platinum mediator to do interaction with the lock
     *
     * @param listener An observer of the lock's interaction
     * @return A platinum mediator to do interaction with the lock
     */
    fun getPlatinumMediator(listener: IOnPeripheralInteractionListener): AlPlatinumMediator =
        AlPlatinumMediator(
            credentialBLEPeripheral,
            sdkConfiguration.bleConfiguration,
            listener
        )
}
