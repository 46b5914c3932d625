/*
 * Builds BLE managers from one SDK configuration and one account publisher. Each
 * getEnrollmentManager call creates a fresh EnrollmentManager with its own EnrollmentProvider. A
 * single BLESingletonManagerFactory, made when this factory is constructed, receives the
 * application context.
 */
package com.telmetia.accesssdk.actions

import android.app.Application
import com.telmetia.accesssdk.configuration.SDKConfiguration
import com.telmetia.accesssdk.interfaces.EnrollmentManagement
import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.models.Account

class BLEManagerFactory(private val sdkConfiguration: SDKConfiguration, private val accountPublisher: Publisher<Account>) {

    val singletonManagerFactory= BLESingletonManagerFactory(sdkConfiguration, accountPublisher)

    fun getEnrollmentManager(): EnrollmentManagement {
        return EnrollmentManager(
            EnrollmentProvider(sdkConfiguration = sdkConfiguration),
            sdkConfiguration,
            accountPublisher
        )
    }

    fun processApplicationContext(applicationContext: Application) {
        // Passes this factory along with the context, so the singleton factory can call back into
        // it.
        singletonManagerFactory.processApplicationContext(applicationContext, this)
    }
}
