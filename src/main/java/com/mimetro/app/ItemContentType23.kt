/*
 * Turns an index into a content type by looking up the JSONObject at that position and handing it
 * to contentType.
 */
package com.mimetro.app

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class ItemContentType23(
    private val contentType: (Any) -> Any?,
    private val items: List<JSONObject>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
