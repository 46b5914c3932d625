/*
 * Starts the process for a React Native app. It builds the React host from the autolinked package
 * list, then uses onCreate to load native libraries, start Firebase and create a set of service
 * objects. Each service is stored in a lateinit field of the companion object and read through a
 * static getter, so Java and Kotlin code can reach it without an Application reference. Reading a
 * getter before onCreate has assigned its field throws UninitializedPropertyAccessException. The
 * last step wires the access SDK's callbacks to analytics, the crash service and Sentry, so it
 * depends on those being created earlier in onCreate.
 */
package com.norvevik.mobile

import android.app.Application
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import com.norvevik.mobile.reactappshortcuts.ReactAppShortcutsPackage
import com.norvevik.mobile.services.ITitaniumAppModelService
import com.norvevik.mobile.services.ITitaniumAppNotificationService
import com.norvevik.mobile.services.ITitaniumAppReactNativeService
import com.norvevik.mobile.services.ITitaniumAppSentryService
import com.norvevik.mobile.services.ITitaniumCrashlyticsService
import com.norvevik.mobile.services.ITitaniumFirebaseService
import com.norvevik.mobile.services.ITitaniumNativeStorageService
import com.norvevik.mobile.services.TitaniumAppModelService
import com.norvevik.mobile.services.TitaniumAppNotificationService
import com.norvevik.mobile.services.TitaniumAppReactNativeService
import com.norvevik.mobile.services.TitaniumAppSentryService
import com.norvevik.mobile.services.TitaniumCrashlyticsService
import com.norvevik.mobile.services.TitaniumFirebaseService
import com.norvevik.mobile.services.TitaniumNativeStorageService
import com.norvevik.mobile.titaniumnative.TitaniumNativePackage
import com.norvevik.mobileaccesscore.OpenpathLogging
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore
import com.reactNativeQuickActions.AppShortcutsPackage
import io.sentry.Sentry
import org.wonday.orientation.OrientationActivityLifecycle
import java.io.IOException

class MainApplication : Application(), ReactApplication {
    /**
     * Created once when the Application is constructed; `this` passed to DefaultReactNativeHost is
     * the application, which the host uses as its context.
     */
    override val reactNativeHost: ReactNativeHost =
            object : DefaultReactNativeHost(this) {
                override fun getPackages(): List<ReactPackage> {
                    // Here `this` is the host object. The autolinked list is changed in place
                    // below, so it must be a mutable list.
                    val packages = PackageList(this).packages

                    // Replace the autolinked AppShortcutsPackage with the app's own shortcuts package
                    var toRemove: ReactPackage? = null

                    // Only the last matching instance is recorded; with one AppShortcutsPackage in
                    // the list, that instance is the one removed.
                    for (p: ReactPackage in packages) {
                        if (p is AppShortcutsPackage) {
                            toRemove = p
                        }
                    }
                    packages.remove(toRemove)
                    // Both local packages are added after all autolinked ones, so they come last
                    // in registration order.
                    packages.add(TitaniumNativePackage())
                    packages.add(ReactAppShortcutsPackage())
                    // Returns a read-only copy, so later changes to the working list do not affect
                    // what the host received.
                    return packages.toList()
                }

                // Names the entry module of the JS bundle.
                override fun getJSMainModuleName(): String = "index"

                // With developer support off, the host loads the bundled JS instead of connecting
                // to a development server.
                override fun getUseDeveloperSupport(): Boolean = false

                // Old architecture with the Hermes engine. These flags must agree with the native
                // build settings for the libraries to load.
                override val isNewArchEnabled: Boolean = false
                override val isHermesEnabled: Boolean = true
            }

    /**
     * Computed on each read. It passes the same reactNativeHost, so both hosts share one package
     * list and one set of flags.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        // Placed ahead of super.onCreate and every other step, so the communication audio type is
        // set before any React or native code runs.
        LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())

        super.onCreate()
        try {
            // If loading the native library mapping throws IOException, the error is logged and
            // startup goes on. Later React work may then fail.
            SoLoader.init(this, OpenSourceMergedSoMapping)
        } catch (e: IOException) {
            OpenpathLogging.e("error initializing SoLoader")
        }
        // Order matters: analytics and the crash service must exist before
        // initializeSdkEventListener, whose callbacks read their fields.
        initializeFirebase()
        initializeTitaniumFirebaseService()
        initializeTitaniumCrashlyticsService()
        initializeStorageService()
        initializeNotificationService()
        initializeAppModelService()
        initializeAppReactNativeService()
        initializeSentryService()
        initializeSdkEventListener()
        // Registered last, so it only observes activities created after this point.
        registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())
    }

    private fun initializeFirebase() {
        FirebaseApp.initializeApp(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    private fun initializeTitaniumFirebaseService() {
        mTitaniumFirebaseService = TitaniumFirebaseService()
    }

    private fun initializeTitaniumCrashlyticsService() {
        mTitaniumCrashlyticsService = TitaniumCrashlyticsService()
    }

    private fun initializeStorageService() {
        mStorageService = TitaniumNativeStorageService()
    }

    private fun initializeNotificationService() {
        mAppNotificationService = TitaniumAppNotificationService()
        // Channels are created at process start with the application context, before any
        // notification can be posted through this service.
        mAppNotificationService.createNotificationChannels(this)
    }

    private fun initializeAppModelService() {
        mAppModelService = TitaniumAppModelService()
    }

    private fun initializeAppReactNativeService() {
        mAppReactNativeService = TitaniumAppReactNativeService()
        // Gives the service the same host instance that reactHost wraps.
        mAppReactNativeService.setHost(reactNativeHost)
    }

    private fun initializeSentryService() {
        mAppSentryService = TitaniumAppSentryService()
    }

    // The SDK's listener setter is not public, so it is set through reflection
    private fun initializeSdkEventListener() {
        try {
            OpenpathLogging.d("setting SDK event listener")
            val method =
                    OpenpathMobileAccessCore.getInstance()
                            .javaClass
                            .getDeclaredMethod(
                                    "setSdkEventListener",
                                    OpenpathMobileAccessCore.OpenpathSdkEventHandler::class.java
                            )
            // Needed to call a method that is not public; without it, invoke throws
            // IllegalAccessException.
            method.isAccessible = true
            method.invoke(
                    OpenpathMobileAccessCore.getInstance(),
                    object : OpenpathMobileAccessCore.OpenpathSdkEventHandler {
                        override fun onSdkEvent(eventName: String, bundle: Bundle) {
                            OpenpathLogging.d("got SDK event $eventName $bundle")
                            // Event name and bundle are passed to Firebase Analytics unchanged.
                            mFirebaseAnalytics.logEvent(eventName, bundle)
                        }

                        override fun setUserProperty(name: String, value: String) {
                            OpenpathLogging.d("setting analytics property $name $value")
                            mFirebaseAnalytics.setUserProperty(name, value)
                        }

                        override fun onSdkLog(message: String) {
                            OpenpathLogging.d("logging SDK message $message")
                            mTitaniumCrashlyticsService.logMessage(message)
                            // Each SDK log line is recorded as a message and also as a new
                            // exception, so it shows up in the crash service's exception list.
                            mTitaniumCrashlyticsService.logException(Exception("handled SDK log"))
                        }

                        override fun onSdkError(exception: Exception) {
                            mTitaniumCrashlyticsService.logException(exception)
                            // SDK errors go both to the crash service and to Sentry.
                            Sentry.captureException(exception)
                        }

                        override fun onSdkBreadcrumb(message: String) {
                            mTitaniumCrashlyticsService.logMessage(message)
                            Sentry.addBreadcrumb(message)
                        }

                        override fun onSdkErrorMessage(
                                message: String,
                                extras: Map<String, String>,
                                throwable: Throwable
                        ) {
                            // Message, extras and throwable are handed to the Sentry service
                            // unchanged.
                            mAppSentryService.logErrorMessage(message, extras, throwable)
                        }
                    }
            )
        } catch (exception: Exception) {
            // Failure is swallowed, so app startup never stops because of this step.
            exception.printStackTrace()
        }
    }

    /**
     * These fields live for the whole process. They are only assigned in onCreate, so any access
     * before it runs throws.
     */
    companion object {
        private lateinit var mTitaniumCrashlyticsService: ITitaniumCrashlyticsService
        private lateinit var mFirebaseAnalytics: FirebaseAnalytics
        @JvmStatic
        val titaniumCrashlyticsService: ITitaniumCrashlyticsService
            get() = mTitaniumCrashlyticsService

        @JvmStatic
        fun getFirebaseAnalytics(): FirebaseAnalytics {
            return mFirebaseAnalytics
        }

        @JvmField
        var SHARED_PREFERENCES_NAME = "titanium-native-preferences"

        private lateinit var mStorageService: ITitaniumNativeStorageService

        @JvmStatic
        val storageService: ITitaniumNativeStorageService
            get() = mStorageService

        private lateinit var mAppNotificationService: ITitaniumAppNotificationService

        @JvmStatic
        val appNotificationService: ITitaniumAppNotificationService
            get() = mAppNotificationService

        private lateinit var mAppModelService: ITitaniumAppModelService

        @JvmStatic
        val appModelService: ITitaniumAppModelService
            get() = mAppModelService

        private lateinit var mAppReactNativeService: ITitaniumAppReactNativeService

        @JvmStatic
        val appReactNativeService: ITitaniumAppReactNativeService
            get() = mAppReactNativeService

        private lateinit var mAppSentryService: ITitaniumAppSentryService

        @JvmStatic
        fun getAppSentryService(): ITitaniumAppSentryService {
            return mAppSentryService
        }

        private lateinit var mTitaniumFirebaseService: ITitaniumFirebaseService

        @JvmStatic
        fun getTitaniumFirebaseService(): ITitaniumFirebaseService {
            return mTitaniumFirebaseService
        }
    }
}
