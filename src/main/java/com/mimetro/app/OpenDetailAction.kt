/*
 * Wraps model.detail(row) in a function object. openObjectAction builds it and calls it at once.
 */
package com.mimetro.app

import org.json.JSONObject

private class OpenDetailAction(
    private val model: NativeModel,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() = model.detail(row)
}

internal fun openObjectAction(model: NativeModel, row: JSONObject) = OpenDetailAction(model, row)()
