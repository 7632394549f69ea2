/*
 * Function object passing quiz answers and an attempt id straight to NativeModel.submitQuiz.
 */
package com.mimetro.app

internal class SubmitQuizRef(private val receiver: NativeModel) : (Map<String, String>, String) -> Unit {
    override fun invoke(answers: Map<String, String>, attemptId: String): Unit =
        receiver.submitQuiz(answers, attemptId)
}
