/*
 * Turns a push data map into an Android Notification. studyNoticeText derives the visible texts,
 * intent builds the tap target, and build assembles the notification with compact and expanded
 * custom layouts. The content tap and the single action button share one immutable PendingIntent,
 * which reopens MainActivity with extras copied from the payload. A second, generic notification
 * is set as the public version, so a locked screen shows no student or lesson text.
 */
package com.mimetro.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews

/** Builds the notification shown by Android, including its compact and expanded custom layouts. */
object StudyNotificationPresentation {
    /**
     * Decodes the brand drawable and scales it to 128×128 with filtering; this is done again on
     * every build call.
     */
    private fun logo(c: Context): Bitmap =
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.resources, R.drawable.notification_brand), 128, 128, true)

    /**
     * The data URI carries the encoded id, so intents for different ids are not equal under
     * filterEquals and keep separate PendingIntents. SINGLE_TOP with CLEAR_TOP reuses a running
     * MainActivity instead of stacking a new one. A missing payload key puts a null extra.
     */
    fun intent(c: Context, id: String, data: Map<String, String>) =
        Intent(c, MainActivity::class.java)
            .setData(Uri.parse("mimetro://study-notification/" + Uri.encode(id)))
            .putExtra("study_notification", true)
            .putExtra("notification_recipient", data["recipient_id"])
            .putExtra("notification_student", data["student_id"])
            .putExtra("notification_kind", data["kind"])
            .putExtra("notification_homework", data["homework_id"])
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun build(c: Context, channel: String, id: String, data: Map<String, String>, at: Long): Notification {
        val t = studyNoticeText(data)
        // The id's hash is the request code. FLAG_UPDATE_CURRENT replaces the extras when the same
        // id is shown again, and a mutability flag is required on newer Android versions.
        val pending = PendingIntent.getActivity(c, id.hashCode(), intent(c, id, data), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Generic text with no payload data, used by setPublicVersion below.
        val lock = Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_study_notification)
            .setLargeIcon(logo(c))
            .setContentTitle("MimeTro")
            .setContentText("Yeni ders veya ödev güncellemesi")
            .build()
        // The at argument is in seconds, so setWhen gets at * 1000 (for example, 1000 becomes
        // 1000000 ms). setOnlyAlertOnce keeps a repost under the same tag from alerting again.
        return Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_study_notification)
            .setColor(Color.rgb(22, 55, 95))
            .setContentTitle(t.title)
            .setContentText(t.body)
            .setSubText("MimeTro · Veli bilgilendirmesi")
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(buildView(c, t, R.layout.notification_study_compact))
            .setCustomBigContentView(buildView(c, t, R.layout.notification_study_expanded))
            .setContentIntent(pending)
            .addAction(Notification.Action.Builder(null, t.action, pending).build())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(lock)
            .setCategory(Notification.CATEGORY_EVENT)
            .setShowWhen(true)
            .setWhen(at * 1000)
            .build()
    }

    /**
     * Both layouts must contain the three view ids set here. Title and body repeat the standard
     * content texts.
     */
    private fun buildView(context: Context, text: StudyNoticeText, layoutId: Int): RemoteViews =
        RemoteViews(context.packageName, layoutId).apply {
            setImageViewResource(R.id.notification_brand, R.drawable.notification_brand)
            setTextViewText(R.id.notification_title, text.title)
            setTextViewText(R.id.notification_body, text.body)
        }
}

/** Derives the short title, context line and action label of a study notification. */
fun studyNoticeText(data: Map<String, String>): StudyNoticeText {
    // The body is capped at 2000 characters, and the subject and student name at 100 each; absent
    // keys become empty strings.
    val message = data["body"].orEmpty().take(2000)
    val kind = data["kind"].orEmpty()
    val subject = data["subject"].orEmpty().trim().take(100)
    val student = data["student_name"].orEmpty().trim().take(100)
    // Kind-specific titles apply only when a student name is present. Otherwise an explicit title
    // wins unless it equals the default one. Last comes the body's first sentence: "Öğrenci Ali
    // geldi. x" gives "Ali geldi".
    val title = when {
        student.isNotEmpty() && kind == "start" ->
            if (subject.isNotBlank()) "$student $subject dersine başladı" else "$student derse başladı"
        student.isNotEmpty() && kind == "end" ->
            (if (subject.isNotBlank()) "$student $subject" else student) + " çalışmasını bitirdi"
        student.isNotEmpty() && kind == "disconnected" -> "$student: ders bağlantısı kesildi"
        student.isNotEmpty() && kind == "homework_assigned" -> "$student için yeni ödev"
        student.isNotEmpty() && kind == "homework_completed" -> "$student ödevini tamamladığını bildirdi"
        !data["title"].isNullOrBlank() && data["title"] != "Meraklı ders bildirimi" -> data["title"].orEmpty()
        else -> message.removePrefix("Öğrenci ").substringBefore('.').ifBlank { "Ders durumu güncellendi" }
    }
    // Uses the raw subject, not the trimmed one. Subject "Fizik" with topic "Fizik" gives "Fizik",
    // and when both are blank the capped body is used.
    val context = listOf(data["subject"].orEmpty(), data["topic"].orEmpty())
        .filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { message }
    // Any kind starting with "homework" gets the homework label.
    val action = if (kind.startsWith("homework")) "Ödevi gör" else "Ders durumunu gör"
    // The title is capped at 180 characters; the context line becomes the notification body.
    return StudyNoticeText(title.take(180), context, action)
}
