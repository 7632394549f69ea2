package com.mimetro.app

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class FocusViewDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val running: MutableState<Boolean>,
  private val seconds: MutableLongState,
  private val started: MutableLongState,
) : DisposableEffectResult {
  /**
   * Called when the effect leaves composition. It pauses the running timer and detaches the
   * lifecycle observer.
   */
  override fun dispose() {
    focusViewPause(running, seconds, started)
    owner.lifecycle.removeObserver(observer)
  }
}

/**
 * Stops a running timer and adds the seconds of this run to the total; a stopped timer is left as
 * it is.
 */
internal fun focusViewPause(running: MutableState<Boolean>, seconds: MutableLongState, started: MutableLongState) {
  if (!running.value) return
  seconds.longValue += (SystemClock.elapsedRealtime() - started.longValue).coerceAtLeast(0) / 1000
  running.value = false
}
