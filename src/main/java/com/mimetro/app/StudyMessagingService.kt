/*
 * Forwards Firebase push events to StudyNotifications: a refreshed token is sent to the server,
 * and each incoming data payload is shown as a notification.
 */
package com.mimetro.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class StudyMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = StudyNotifications.register(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) =
        StudyNotifications.display(applicationContext, message.data)
}
