package com.mimetro.app

/**
 * Content-type function that ignores its argument and returns null.
 */
object NullContentType : Function1<Any?, Void?> by { null }
