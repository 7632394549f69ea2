package com.mimetro.app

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
