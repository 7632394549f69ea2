package com.mimetro.app

/**
 * Maps an index to key(items[index]); out-of-range indexes throw.
 */
class KeyAtIndexAlt(key: (Any) -> Any, items: List<Any>) : Function1<Int, Any> by { i -> key(items[i]) }
