package com.mimetro.app

/**
 * Bound reference to NativeModel.load with arity 1. A receiver that is not a NativeModel throws
 * ClassCastException on invoke.
 */
internal class ModelLoadReference(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as NativeModel).load(p1)
}

// The module pairs load a module through the same bound reference.
internal typealias ModulePairModelRef = ModelLoadReference
