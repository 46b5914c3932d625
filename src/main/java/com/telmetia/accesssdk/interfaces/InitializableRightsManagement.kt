/*
 * Joins rights retrieval with the initialize and uninitialize lifecycle in one type.
 */
package com.telmetia.accesssdk.interfaces

interface InitializableRightsManagement: RightsManagement, Initializable
