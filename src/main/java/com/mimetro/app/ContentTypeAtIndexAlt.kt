/*
 * Maps a list index to contentType of the item at that index.
 */
package com.mimetro.app

class ContentTypeAtIndexAlt(contentType: (Any) -> Any?, items: List<Any>) : Function1<Int, Any?> by { i -> contentType(items[i]) }
