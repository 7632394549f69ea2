/*
 * Wraps a suspend action with shared busy and error flags: busy is set and the error cleared
 * first, failures become a message, and busy is reset last.
 */
package com.mimetro.app

import java.util.concurrent.CancellationException

internal suspend fun NativeModel.work(block: suspend () -> Unit) {
    mutable.value = mutable.value.copy(busy = true, error = null); try { block() } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation from turning into an error message.
        if (e is CancellationException) throw e
        // An expired session drops the whole state back to the signed-out screen.
        if (e is ApiFailure && e.status == 401) {
            api.clearSession(); mutable.value = NativeState(error = "Oturum sona erdi. Yeniden giriş yap.")
            return
        }
        // Only ApiFailure and IllegalArgumentException messages reach the user.
        mutable.value = mutable.value.copy(error = if (e is ApiFailure || e is IllegalArgumentException) e.message else "İşlem tamamlanamadı. Bağlantını kontrol edip yeniden dene.")
    } finally {
        // This also runs after the 401 return, so the fresh signed-out state ends not busy.
        mutable.value = mutable.value.copy(busy = false)
    }
}
