package com.telmetia.accesshub.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.telmetia.accesshub.interfaces.HubConfiguration
import com.telmetia.accesssdk.enums.AlSdkEnvironment
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Builds the Retrofit services of the Mobile Access Hub for an environment. Each request carries
 * the subscription key and, once the device is registered, its id; the pins of the configuration
 * apply to their hosts. The Java system property norvevik.cloud.url, when set, replaces the
 * environment's host (for a hub on this machine).
 */
class MAHAPIService {
    companion object {
        const val SUBSCRIPTION_KEY_HEADER = "Ocp-Apim-Subscription-Key"
        const val DEVICE_ID_HEADER = "X-Device-Id"

        private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        fun baseUrl(alSdkEnvironment: AlSdkEnvironment): String =
            System.getProperty("norvevik.cloud.url")?.trimEnd('/')?.plus("/") ?: alSdkEnvironment.hubHost

        fun getServiceInstance(alSdkEnvironment: AlSdkEnvironment, serviceClass: Class<*>, hubConfiguration: HubConfiguration): Any {
            val pinner = CertificatePinner.Builder()
            hubConfiguration.pinSet.forEach { (host, pin) -> pinner.add(host, pin) }
            val client = OkHttpClient.Builder()
                .certificatePinner(pinner.build())
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                        .header(SUBSCRIPTION_KEY_HEADER, hubConfiguration.subscriptionKey.toString())
                    // The device id is only known after registration.
                    runCatching { hubConfiguration.deviceID }.getOrNull()?.let { request.header(DEVICE_ID_HEADER, it.toString()) }
                    chain.proceed(request.build())
                }
                .build()
            return Retrofit.Builder()
                .baseUrl(baseUrl(alSdkEnvironment))
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(serviceClass)
        }
    }
}
