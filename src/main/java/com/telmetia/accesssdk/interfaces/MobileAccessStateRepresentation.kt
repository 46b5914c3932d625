/*
 * Redeclares toString and hashCode as members of this interface, without default bodies.
 */
package com.telmetia.accesssdk.interfaces

interface MobileAccessStateRepresentation {

    //region Functions

    override fun toString(): String

    override fun hashCode(): Int

    //endregion

    }
