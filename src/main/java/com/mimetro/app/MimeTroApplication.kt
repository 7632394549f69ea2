/*
 * Sets up study notifications once, when the app process starts.
 */
package com.mimetro.app

import android.app.Application

class MimeTroApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    StudyNotifications.initialize(this)
  }
}
