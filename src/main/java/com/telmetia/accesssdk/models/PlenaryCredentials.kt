package com.telmetia.accesssdk.models

/**
 * The account together with its selected connected account.
 */
data class PlenaryCredentials(val account: Account, val connectedAccount: ConnectedAccount) {
    companion object {
        fun empty() = PlenaryCredentials(Account.empty, ConnectedAccount.empty)
    }
}
