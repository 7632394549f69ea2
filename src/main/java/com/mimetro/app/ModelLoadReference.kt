package com.mimetro.app

/**
 * NativeModel.load as a function value, so it can be remembered and passed on.
 */
internal class ModelLoadReference(private val model: NativeModel) : Function1<String, Unit> {
    override fun invoke(tab: String) = model.load(tab)
}
