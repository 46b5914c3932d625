/*
 * Holds the key management, hub, BLE and application objects that the SDK shares. They are set
 * either from constructor injection in init or later by updateUserConfig, which runs when a
 * MobileAccessConfiguration update reaches mobileAccessConfigSubscriber. Account updates reach
 * accountSubscriber and refresh the hub's device ID. Exporting the device public key reads the
 * pair stored under the "device" reference and, if that fails, generates a new pair with up to
 * three attempts. The lateinit fields must be set by injection or by a configuration update before
 * export or a device ID update runs; otherwise reading them throws.
 */
package com.telmetia.accesssdk.configuration

import android.app.Application
import com.telmetia.accessblecredential.communication.IAlBLEConfig
import com.telmetia.accesshub.configuration.HubConfiguration
import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.exceptions.MobileAccessExceptionType
import com.telmetia.accesssdk.interfaces.Subscriber
import com.telmetia.accesssdk.models.Account
import com.telmetia.accesssdk.models.MobileAccessConfiguration
import com.telmetia.accesssdk.utilities.StringHelper
import com.telmetia.alsecurity.AlKeyManagement
import com.telmetia.alsecurity.AlSecureStorage
import com.telmetia.alsecurity.enums.AlKeyType
import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import com.telmetia.logging.AlLog
import com.norvevik.mobileaccess.telmetia.R
import java.security.interfaces.ECPublicKey
import java.util.UUID
import java.util.concurrent.TimeoutException

/**
 * Large Model object represents all the necessary data for the configurations to initialize properly.
 */
class SDKConfiguration(
        injectableHubConfiguration: HubConfiguration? = null,
        injectableBLEConfig: IAlBLEConfig? = null,
        val injectableKeyManagement: IAlKeyManagement? = null,
        injectableApplication: Application? = null,
        val injectableSecureStorage: AlSecureStorage? = null
) {

    /**
     * Key management object; stored here for multiple access points
     */
    lateinit var keyManagement: IAlKeyManagement

    /**
     * Reference to the Application lifecycle
     */
    lateinit var application: Application

    /**
     * A HubConfiguration Object; stored here for multiple access points
     */
    lateinit var hubConfiguration: HubConfiguration

    /**
     * A BLEConfiguration Object; stored here for multiple access points
     */
    lateinit var bleConfiguration: IAlBLEConfig

    /**
     * Account subscriber to respond to account-update notifications
     */
    val accountSubscriber: Subscriber<Account> = accountUpdateListener()

    /**
     * MobileAccessConfig subscriber to respond update notifications
     */
    val mobileAccessConfigSubscriber: Subscriber<MobileAccessConfiguration> = mobileAccessConfigurationUpdateListener()

    /**
     * Export the device's ECC public key in uncompressed form, generating a new key pair
     * if the existing one cannot be read
     */
    fun exportEccDevicePublicKeyUncompressed(): ByteArray {
        // This check turns a missing keyManagement into a typed SDK_NOT_INITIALIZED error rather
        // than Kotlin's UninitializedPropertyAccessException.
        if (!this::keyManagement.isInitialized) {
            AlLog.e("An attempt to get an uncompressed public key was made before" +
                    "keyManagement was initialized in SDKConfiguration.")
            throw MobileAccessException(
                    underlyingException = NullPointerException(),
                    type = MobileAccessExceptionType.SDK_NOT_INITIALIZED,
                    errorDescription = StringHelper.getString(R.string.unable_to_export_public_keys_error_description),
                    failureReason = StringHelper.getString(R.string.sdk_configuration_not_initialized_failure_reason),
                    recoverySuggestion = StringHelper.getString(R.string.reinitialize_the_sdk_or_contact_support_recovery_suggestion )
            )
        }
        // A failure to read or export the existing pair, such as no key yet stored under "device",
        // is logged and answered by generating a fresh pair. Exceptions of other types propagate
        // to the caller.
        return try {
            pullAndExportKeyPair()
        } catch(e: AlSecurityException) {
            AlLog.e(e)
            generateAndExportNewECCDevicePublicKey()
        } catch(e: IllegalArgumentException) {
            AlLog.e(e)
            generateAndExportNewECCDevicePublicKey()
        }
    }

    /**
     * Generate a new ECC device key pair and export its public key, trying up to three times
     */
    internal fun generateAndExportNewECCDevicePublicKey(): ByteArray {
        // Each pass regenerates the key under the same reference and then reads it back. Only
        // AlSecurityException is swallowed, so if passes 1 and 2 fail and pass 3 succeeds, the key
        // from pass 3 is returned.
        for (i in 1..3) {
            try {
                keyManagement.generateKey(AlKeyType.ECC_ECDSA_SPEC256R1, deviceKeyReference)
                return pullAndExportKeyPair()
            } catch (e: AlSecurityException) {
                AlLog.e(e)
            }
        }
        // Reached only when all three passes threw AlSecurityException.
        throw MobileAccessException(
                underlyingException = TimeoutException(),
                type = MobileAccessExceptionType.OPERATION_FAILED,
                errorDescription = StringHelper.getString(R.string.unable_to_export_public_keys_error_description),
                failureReason = StringHelper.getString(R.string.sdk_exceeded_export_retry_amount_failure_reason),
                recoverySuggestion = StringHelper.getString(R.string.reinitialize_the_sdk_or_contact_support_recovery_suggestion)
        )
    }

    /**
     * The cast is needed because the X9.63 export takes an ECPublicKey. For the 256-bit curve
     * pairs generated here, the uncompressed encoding is 65 bytes: 0x04 followed by the 32-byte X
     * and Y.
     */
    internal fun pullAndExportKeyPair(): ByteArray{
        val publicKeyJava = keyManagement.getKeyPair(deviceKeyReference).public
        val publicKeyEcc = publicKeyJava as ECPublicKey
        return keyManagement.exportPublicKeyX963Uncompressed(publicKeyEcc)
    }

    /**
     * The first read of deviceID is wrapped only so that logging cannot abort the update. If
     * hubConfiguration was never set, the updateDeviceID call below still throws.
     */
    internal fun updateDeviceID(updatedDeviceID: UUID) {
        try {
            AlLog.d("Now updating hubConfiguration deviceID of ${hubConfiguration.deviceID} to $updatedDeviceID")
        } catch (e: Exception) {
            AlLog.e("Could not check value of hubConfiguration deviceID due to caught exception of $e")
        }
        hubConfiguration.updateDeviceID(newDeviceID = updatedDeviceID)
        AlLog.d("hubConfiguration.deviceID is now ${hubConfiguration.deviceID}")
    }

    /**
     * Injected key management and secure storage take priority over instances built from the
     * application context. Every call replaces hubConfiguration and bleConfiguration, even ones
     * injected in the constructor.
     */
    internal fun updateUserConfig(userConfig: MobileAccessConfiguration) {
        val alKeyManagement = injectableKeyManagement ?: AlKeyManagement(applicationContext = userConfig.applicationContext, requiresUserAuthentication = false)
        val alSecureStorage = injectableSecureStorage ?: AlSecureStorage(applicationContext = userConfig.applicationContext)
        // keyManagement must be assigned before the HubConfiguration is built, because that
        // constructor receives it. The hub and BLE configs share one key manager, one storage and
        // the "device" reference.
        keyManagement = alKeyManagement
        hubConfiguration = HubConfiguration(userConfig.subscriptionKey, userConfig.pinSet, keyManagement, deviceKeyReference, alSecureStorage)
        bleConfiguration = ALBLEConfig(alKeyManagement, alSecureStorage, "session", deviceKeyReference, userConfig.applicationContext)
        this.application = userConfig.applicationContext
    }

    /**
     * Account Subscriber so SDKConfiguration can listen to Account updates
     */
    internal fun accountUpdateListener(): Subscriber<Account> = object: Subscriber<Account> {
        // Each account update pushes its deviceID into the current hubConfiguration.
        override fun receiveUpdate(data: Account) {
            updateDeviceID(updatedDeviceID = data.deviceID)
        }
    }

    /**
     * MobileAccessConfig Subscriber so SDKConfiguration can listen to userConfig updates
     */
    internal fun mobileAccessConfigurationUpdateListener(): Subscriber<MobileAccessConfiguration> = object: Subscriber<MobileAccessConfiguration> {
        // Each configuration update rebuilds all four shared objects.
        override fun receiveUpdate(data: MobileAccessConfiguration) {
            updateUserConfig(userConfig = data)
        }
    }

    /**
     * Only non-null injected values are assigned. The rest stay uninitialized until
     * updateUserConfig runs.
     */
    init {

        if (injectableHubConfiguration != null) {
            hubConfiguration = injectableHubConfiguration
        }

        if (injectableBLEConfig != null) {
            bleConfiguration = injectableBLEConfig
        }

        if (injectableKeyManagement != null) {
            keyManagement = injectableKeyManagement
        }

        if (injectableApplication != null) {
            this.application = injectableApplication
        }

    }

    companion object {
        /**
         * One reference name is used by key generation, export, the hub config and the BLE config,
         * so all of them address the same key pair.
         */
        private const val deviceKeyReference = "device"
    }

}
