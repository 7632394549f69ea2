/*
 * Adapts the model's quiz start to a plain () -> Unit callback.
 */
package com.mimetro.app

class StartQuizAction(private val model: NativeModel) : () -> Unit {
    override fun invoke() = model.startQuiz()
}
