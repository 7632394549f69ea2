/*
 * Joins a live lesson by requesting a LiveKit token for the row's room code and storing the reply
 * in state as the live resource.
 */
package com.mimetro.app

import org.json.JSONObject

internal suspend fun NativeModel.join(row: JSONObject) {
    if (text(row, "meeting_provider") == "toplanti-p2p") throw IllegalArgumentException("Bu ders masaüstü Toplantı odası kullanıyor. Mobil katılım için öğretmenin LiveKit sınıfı açması gerekiyor.")
    val token = request("/actions/livekit-token", JSONObject().put("roomCode", text(row, "room_code")))
    // The token counts as usable only when its token text is non-empty and its url uses the secure
    // wss scheme.
    val tokenText = text(token, "token"); if (tokenText.isEmpty() || !text(token, "url").startsWith("wss://")) throw IllegalArgumentException("Canlı yayın bağlantısı hazır değil.")
    mutable.value = mutable.value.copy(liveResource = token)
}
