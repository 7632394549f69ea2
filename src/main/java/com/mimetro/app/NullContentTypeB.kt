/*
 * Function object that ignores its argument and returns null for every input.
 */
package com.mimetro.app

internal object NullContentTypeB : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
