/*
 * Keeps strings in a private SharedPreferences file and writes with commit, so a failed write can
 * be reported. store throws when commit returns false. retrieve throws when nothing is under the
 * key instead of returning null, so callers test contains first when absence is expected.
 */
package com.telmetia.alsecurity

import android.content.Context
import com.telmetia.alsecurity.exceptions.AlSecurityException
import com.telmetia.alsecurity.interfaces.IAlKeyManagement
import com.telmetia.alsecurity.interfaces.IAlSecureStorage

/**
 * Values kept in the app's private preferences file "com.telmetia.storage.secure", the file whose
 * legacy entries the persistence managers clean up.
 */
class AlSecureStorage(
    private val applicationContext: Context,
    private val keyManagement: IAlKeyManagement = AlKeyManagement(applicationContext)
) : IAlSecureStorage {

    private val preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun store(key: String, value: String) {
        // commit writes synchronously and returns whether the write succeeded, which apply would
        // not report.
        if (!preferences.edit().putString(key, value).commit()) {
            throw AlSecurityException("Unable to store $key")
        }
    }

    override fun retrieve(key: String): String =
        preferences.getString(key, null) ?: throw AlSecurityException("Nothing stored under $key")

    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun remove(key: String) {
        // The result of commit is not checked here, so remove does not throw when the write fails.
        preferences.edit().remove(key).commit()
    }

    private companion object {
        const val PREFERENCES = "com.telmetia.storage.secure"
    }
}
