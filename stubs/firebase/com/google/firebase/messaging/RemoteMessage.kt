// Stand-in for Firebase Cloud Messaging's client: an incoming push message and its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
