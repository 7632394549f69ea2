/*
 * Holds one offline lesson and formats it as board text.
 */
package com.mimetro.app

data class LocalLesson(
  val id: String,
  val title: String,
  val subject: String,
  val tracks: List<String>,
  val summary: String,
  val steps: List<String>,
  val keywords: List<String>
) {
  fun board(): String {
    val numberedSteps = steps.mapIndexed { index, step -> "${index + 1}. $step" }
    // Title, summary and numbered steps are separated by blank lines.
    return title + "\n\n" + summary + "\n\n" + numberedSteps.joinToString("\n")
  }
}
