/*
 * Ends device enrollment through two overloads of one name, told apart by parameter type: a
 * response or an exception.
 */
package com.telmetia.accesssdk.interfaces

import com.telmetia.accesssdk.exceptions.MobileAccessException
import com.telmetia.accesssdk.models.responses.EnrollmentResponse

interface EnrollDeviceDelegate {

    //region Functions

    fun enrollDevice(succeeded: EnrollmentResponse)

    fun enrollDevice(failed: MobileAccessException)

    //endregion

}
