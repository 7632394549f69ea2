// Stand-in for Firebase Cloud Messaging's client: hands out this installation's push token through
// a Task that completes at once. The token is made on this device and kept in memory.
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Task(UUID.randomUUID().toString())

    class Task<T>(private val result: T) {
        fun addOnSuccessListener(listener: (T) -> Unit): Task<T> { listener(result); return this }
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
