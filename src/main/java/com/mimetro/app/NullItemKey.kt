package com.mimetro.app

/**
 * Item-key function that ignores its argument and returns null.
 */
object NullItemKey : Function1<Any?, Void?> by { null }
