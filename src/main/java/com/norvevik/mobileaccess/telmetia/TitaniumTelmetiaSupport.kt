/*
 * Static helpers, callable from Java, that hand out Telmetia SDK objects.
 */
package com.norvevik.mobileaccess.telmetia

import com.telmetia.accesssdk.actions.MobileAccessSDKManagerFactory
import com.telmetia.accesssdk.models.PayloadRequestMetadata

class TitaniumTelmetiaSupport {
    companion object {
        @JvmStatic
        fun getPayloadRequestMetadata(): PayloadRequestMetadata = PayloadRequestMetadata("BLE_Platinum")

        @JvmStatic
        fun getMobileAccessSDKManagerFactory(): MobileAccessSDKManagerFactory = MobileAccessSDKManagerFactory.instance
    }
}
