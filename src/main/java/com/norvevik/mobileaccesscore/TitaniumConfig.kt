/*
 * Lazily creates a single shared holder whose mutable config starts as an OpenpathConfig with
 * builder defaults.
 */
package com.norvevik.mobileaccesscore

private class TitaniumConfig private constructor() {

    var config = OpenpathConfig.Builder().build()

    companion object {
        @Volatile
        private var INSTANCE: TitaniumConfig? = null

        @JvmStatic
        fun getOrCreateInstance(): TitaniumConfig {
            // Double-checked locking: the volatile field lets readers skip the lock once set, and
            // the re-check under the lock stops two racing threads from each creating one.
            val tempInstance= INSTANCE
            if (tempInstance != null)
                return tempInstance
            else {
                synchronized (this) {
                    val tempInstance = INSTANCE
                    if (tempInstance != null)
                        return tempInstance
                    else {
                        val newInstance = TitaniumConfig()
                        INSTANCE = newInstance
                        return newInstance
                    }
                }
            }
        }
    }
}
