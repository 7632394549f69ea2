/*
 * Signs in through the api client and returns its Account; shared state is not changed.
 */
package com.mimetro.app

internal suspend fun NativeModel.loginAccount(email: String, password: String): Account = api.login(email, password)
