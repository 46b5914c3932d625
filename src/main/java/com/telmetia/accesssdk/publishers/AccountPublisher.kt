package com.telmetia.accesssdk.publishers

import com.telmetia.accesssdk.interfaces.Publisher
import com.telmetia.accesssdk.interfaces.Subscriber
import com.telmetia.accesssdk.models.Account

/**
 * Publishes updates to a [Subscriber] whenever there is data change in an [Account]
 */
class AccountPublisher: Publisher<Account> {

    /**
     * The list of subscribers to the account
     */
    override val subscribers = ArrayList<Subscriber<Account>>()
}
