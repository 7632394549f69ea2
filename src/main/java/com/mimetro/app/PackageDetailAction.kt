/*
 * Row click handler that always opens the row as a detail.
 */
package com.mimetro.app

import org.json.JSONObject

internal class PackageDetailAction(
    private val model: NativeModel,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() { model.detail(row) }

}
