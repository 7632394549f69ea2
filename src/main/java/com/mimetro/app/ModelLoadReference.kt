package com.mimetro.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to NativeModel.load with arity 1. A receiver that is not a NativeModel throws
 * ClassCastException on invoke.
 */
internal class ModelLoadReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, NativeModel::class.java, "load", "load(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as NativeModel).load(p1)
}
