/*
 * Holds a key, one current JSON record and a list of records.
 */
package com.mimetro.app

import org.json.JSONObject

data class ParentDeviceGroup(val key: String, val current: JSONObject, val records: List<JSONObject>)
