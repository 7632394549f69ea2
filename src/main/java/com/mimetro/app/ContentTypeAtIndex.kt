/*
 * Turns an item content-type lambda into one looked up by index.
 */
package com.mimetro.app

class ContentTypeAtIndex(contentType: (Any) -> Any?, items: List<Any>) : Function1<Int, Any?> by { i -> contentType(items[i]) }
