/*
 * Describes one form input; a field is required unless told otherwise.
 */
package com.mimetro.app

data class FormField(
  val key: String,
  val label: String,
  val required: Boolean = true,
  val options: List<String> = emptyList(),
  val multiline: Boolean = false,
  val numeric: Boolean = false
)
