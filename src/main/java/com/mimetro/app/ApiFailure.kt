/*
 * Pairs a failure message with an integer status, thrown as an IOException.
 */
package com.mimetro.app

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
