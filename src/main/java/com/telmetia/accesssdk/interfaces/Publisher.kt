package com.telmetia.accesssdk.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException
import java.util.ArrayList

internal interface Publisher<T> {

    //region Properties

    fun getSubscribers(): ArrayList<Subscriber<T>>

    //endregion

    //region Functions

    @Throws(AlSecurityException::class)
    fun publishUpdate(newData : T) {
        // If a subscriber throws AlSecurityException, the loop stops there, and later subscribers
        // miss this update.
        for (subscriber in getSubscribers()) {
            subscriber.receiveUpdate(newData)
        }
    }

    fun subscribe(subscriber: Subscriber<T>) {
        getSubscribers().add(subscriber)
    }

    fun unsubscribe(subscriber: Subscriber<T>){
        getSubscribers().remove(subscriber)
    }

    //endregion

}
