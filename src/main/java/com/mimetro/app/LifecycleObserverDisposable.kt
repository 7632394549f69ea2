/*
 * Ends a Compose disposable effect by detaching its lifecycle observer and clearing the model's
 * foreground flag.
 */
package com.mimetro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: MerakliMobileModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Cleared unconditionally, even if the lifecycle is still resumed when the effect leaves
        // composition.
        model.setForeground(false)
    }
}
