/*
 * Reports one student through the model as a no-argument click action.
 */
package com.mimetro.app

import org.json.JSONObject

internal class ReportStudentAction(private val model: NativeModel, private val student: JSONObject) : Function0<Unit> {
    override fun invoke() {
        model.report(student)
    }
}
