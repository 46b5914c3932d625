/*
 * Default fan-out over a subscriber list the implementer owns: each update goes to every
 * subscriber in list order.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.alsecurity.exceptions.AlSecurityException
import java.util.ArrayList

interface Publisher<T> {

    //region Properties

    val subscribers: ArrayList<Subscriber<T>>

    //endregion

    //region Functions

    @Throws(AlSecurityException::class)
    fun publishUpdate(newData : T) {
        // An exception from one subscriber stops delivery to the rest, and changing the list
        // inside this loop makes the iterator throw.
        for (subscriber in subscribers) {
            subscriber.receiveUpdate(newData)
        }
    }

    fun subscribe(subscriber: Subscriber<T>) {
        // Duplicates are not checked, so a subscriber added twice gets each update twice.
        subscribers.add(subscriber)
    }

    fun unsubscribe(subscriber: Subscriber<T>){
        subscribers.remove(subscriber)
    }

    //endregion

}
