package com.mimetro.app

/**
 * Returns null for every item, so all items share one content type.
 */
object RecordContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
