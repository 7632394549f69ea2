/*
 * Maps a list index to a key by passing the JSONObject at that index to key; it never returns
 * null.
 */
package com.mimetro.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class ItemKey22(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
