/*
 * True only for status 400 whose body message contains that text.
 */
package com.norvevik.mobileaccesscore

import org.json.JSONObject

fun isCredentialNotFoundError(responseCode: Int, body: JSONObject): Boolean {
    return if (responseCode == 400) {
        // Throws JSONException if a 400 body has no message.
        val message = body.getString("message")
        message.contains("Credential not found")
    } else {
        false
    }
}
