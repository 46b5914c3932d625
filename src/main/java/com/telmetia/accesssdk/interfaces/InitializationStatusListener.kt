package com.telmetia.accesssdk.interfaces

import android.app.Application
import com.telmetia.accesssdk.assemblies.InitializationManagerDependenciesAssembly

/**
 * Can return null, so callers must handle a missing dependency assembly.
 */
internal interface InitializationStatusListener {

    //region Functions

    abstract fun initializationStarted(context: Application): InitializationManagerDependenciesAssembly?

    //endregion

}
