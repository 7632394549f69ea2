/*
 * Turns a per-item key function into an index-based one: invoke(i) returns key(items[i]).
 */
package com.mimetro.app

class ParentEditorialDashboardItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
