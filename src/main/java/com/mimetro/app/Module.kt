/*
 * Holds a module's key, display texts and symbol, role and editor sets, and form fields.
 */
package com.mimetro.app

data class Module(
    val key: String,
    val title: String,
    val subtitle: String,
    val symbol: String,
    val roles: Set<String>,
    val fields: List<FormField> = emptyList(),
    val editors: Set<String> = emptySet(),
)
