package com.mimetro.app

/**
 * Maps a list index to the non-null key of items[index].
 */
class KeyAtIndex(key: (Any) -> Any, items: List<Any>) : Function1<Int, Any> by { i -> key(items[i]) }
