/*
 * Adapts a per-item content-type function to index lookup: invoke(i) returns
 * contentType(items[i]).
 */
package com.mimetro.app

class ParentEditorialDashboardItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
