package com.mimetro.app

/**
 * A one-argument function that ignores its input and returns null.
 */
internal object KeyGroupDefault : Function1<Any?, Void?> by { null }
