/*
 * Holds one chat message as a role and its text.
 */
package com.mimetro.app

data class MerakliTurn(
    val role: String,
    val text: String,
)
