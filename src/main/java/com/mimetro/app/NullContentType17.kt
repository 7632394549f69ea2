/*
 * Returns null for any argument and holds no state, as a singleton object.
 */
package com.mimetro.app

import kotlin.jvm.internal.Lambda

object NullContentType17 : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? = null
}
