/*
 * Ends the session through the api client without resetting the shared state.
 */
package com.mimetro.app

internal fun NativeModel.logoutReset() {
    api.logout()
}
