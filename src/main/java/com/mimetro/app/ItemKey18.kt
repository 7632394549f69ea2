/*
 * Maps a list index to a key by passing the Module at that index to key.
 */
package com.mimetro.app

import kotlin.jvm.internal.Lambda

class ItemKey18(
    private val key: (Any) -> Any,
    private val items: List<Module>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
