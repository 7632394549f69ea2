package com.mimetro.app

/**
 * Click handler that loads the module named by module.key.
 */
internal class LoadModuleAction(private val model: NativeModel, private val module: Module) : Function0<Unit> {
    override fun invoke() {
        model.load(module.key)
    }
}
