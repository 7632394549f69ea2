/*
 * A device-admin receiver that adds nothing to the platform base class.
 */
package com.mimetro.app

import android.app.admin.DeviceAdminReceiver

internal class MerakliAdminReceiver : DeviceAdminReceiver()
