/*
 * Function object forwarding a JSON payload to NativeModel.save.
 */
package com.mimetro.app

import org.json.JSONObject

internal class SaveRef(private val receiver: NativeModel) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject): Unit = receiver.save(payload)
}
