package com.telmetia.accesssdk.interfaces

import java.io.Serializable

/**
 * Key-value persistence for Serializable values. retrieve takes the Class because the generic type
 * T is erased at runtime. The same key ties together store, retrieve, remove and contains.
 */
interface IStorageProvidable {

    //region Functions

    /**
     * Store [Serializable] data.
     * Data is disk persisted using the specified [key].
     * @param key key used to store data.
     * @param data (non-null) data to be persisted.
     */
    fun <T: Serializable> store(key: String, data: T)

    /**
     * Retrieve [Serializable] data.
     * @param key key used for retrieving stored data.
     * @return the previously stored [Serializable] data that is associated with the [key].
     * Throws when no data is associated with the [key].
     */
    fun <T: Serializable> retrieve(key: String, type: Class<T>): T

    /**
     * Remove [Serializable] data.
     * @param key used to remove the stored object.
     */
    fun remove(key: String)

    /**
     * Whether or not a [Serializable] data object is associated with the [key].
     * @param key used to verify whether or not a [Serializable] data object is stored.
     * @return true when a [Serializable] data object is associated with the [key].
     * Otherwise, false.
     */
    fun contains(key: String): Boolean

    //endregion

}
