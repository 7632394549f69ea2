/*
 * Loads a module by its key as a no-argument action; openModuleAction builds one and runs it at
 * once.
 */
package com.mimetro.app

internal class LoadModuleAction(private val model: NativeModel, private val module: Module) : Function0<Unit> {
    override fun invoke() {
        model.load(module.key)
    }
}

internal fun openModuleAction(model: NativeModel, module: Module) = LoadModuleAction(model, module)()
