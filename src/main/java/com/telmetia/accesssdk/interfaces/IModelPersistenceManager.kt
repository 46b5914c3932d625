/*
 * Persists one model of type TModelFormat: store it, read it back as nullable, remove it, check
 * presence and drop legacy data.
 */
package com.telmetia.accesssdk.interfaces

interface IModelPersistenceManager<TModelFormat> {

    //region Functions

    fun store(src: TModelFormat)

    fun retrieve(): TModelFormat?

    fun remove()

    fun contains(): Boolean

    fun removeLegacyData()

    //endregion

}
