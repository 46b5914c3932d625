package com.telmetia.accesssdk.publishers

import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.interfaces.Subscriber
import com.telmetia.accesssdk.models.MobileAccessConfiguration

/**
 * Publishes updates to a [Subscriber] whenever there is data change in a [MobileAccessConfiguration]
 */
class MobileAccessConfigurationPublisher: Publisher<MobileAccessConfiguration> {

    /**
     * The list of subscribers to the MobileAccess configuration
     */
    override val subscribers = ArrayList<Subscriber<MobileAccessConfiguration>>()
}
