package com.telmetia.accesssdk.models

/**
 * What an enrolment leaves to store: the account and its first connected account.
 */
data class EnrollmentResult(val account: Account, val connectedAccount: ConnectedAccount)
