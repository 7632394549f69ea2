/*
 * Sorts homework objects ascending by their due_date values, compared lexicographically.
 */
package com.mimetro.app

import org.json.JSONObject

class HomeworkDueOrder : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(text(a, "due_date"), text(b, "due_date"))
}
