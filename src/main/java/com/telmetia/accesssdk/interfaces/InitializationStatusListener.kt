/*
 * Its single method takes the Application and returns a nullable
 * InitializationManagerDependenciesAssembly.
 */
package com.telmetia.accesssdk.interfaces

import android.app.Application
import com.telmetia.accesssdk.assemblies.InitializationManagerDependenciesAssembly

interface InitializationStatusListener {

    //region Functions

    abstract fun initializationStarted(context: Application): InitializationManagerDependenciesAssembly?

    //endregion

}
