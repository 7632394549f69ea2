/*
 * Content type function that returns null for every item.
 */
package com.mimetro.app

object LazyNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
