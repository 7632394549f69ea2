/*
 * Disposable-effect result that releases the tone generator on dispose and skips a null generator.
 */
package com.mimetro.app

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

internal class MicrophoneToneRelease(private val generator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() { generator?.release() }
}
