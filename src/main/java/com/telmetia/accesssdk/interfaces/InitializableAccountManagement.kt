/*
 * Joins account management with the initialize and uninitialize lifecycle in one type.
 */
package com.telmetia.accesssdk.interfaces

interface InitializableAccountManagement: AccountManagement, Initializable
