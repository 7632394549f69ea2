package com.mimetro.app

import org.json.JSONObject

/**
 * Click handler that passes the given student object to model.report.
 */
internal class ReportStudentAction(private val model: NativeModel, private val s: JSONObject) : Function0<Unit> {
    override fun invoke() {
        model.report(s)
    }
}
