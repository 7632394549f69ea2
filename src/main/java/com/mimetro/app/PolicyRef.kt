/*
 * Function object forwarding a JSON payload to NativeModel.policy.
 */
package com.mimetro.app

import org.json.JSONObject

internal class PolicyRef(private val receiver: NativeModel) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject): Unit = receiver.policy(payload)
}
