/*
 * Compose building blocks for a parent panel: white bordered cards, clickable rows, hand-drawn
 * device and app icons, and device status cards built from JSONObject records. Raw device records
 * go through groupParentDevices, which merges records that share a group id and picks one current
 * record per group. ParentDeviceCard then renders that record, taking its last-update line from
 * seenLabel and deviceSeen and its app strip from ParentDeviceBadge and AppBadge. The three shared
 * colours below are reused across several of these components.
 */
package com.mimetro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val ParentOrange = Color(0xFFF27B18)

val ParentCream = Color(0xFFF3E6CD)

val ParentMuted = Color(0xFF69758B)

/**
 * The caller's modifier comes first and fillMaxWidth is appended to it, so a clickable passed in
 * by ParentChoice or ParentDeviceCard covers the whole card, including its 18dp padding.
 */
@Composable
fun ParentCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = Surface(
    modifier = modifier.fillMaxWidth(),
    shape = RoundedCornerShape(10.dp),
    color = Color.White,
    border = BorderStroke(1.dp, Color(0xFFE3DED4)),
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}


/**
 * All shapes are placed as fractions of the 42dp canvas, so the icon scales with its size; a phone
 * is a tall rounded outline with a short bar near the bottom, and a computer is a wide screen
 * outline above a full-width base line.
 */
@Composable
fun DeviceGlyph(mobile: Boolean, modifier: Modifier = Modifier) = Canvas(
    modifier.size(42.dp).semantics { contentDescription = if (mobile) "Telefon simgesi" else "Bilgisayar simgesi" },
) {
    val w = size.width
    val h = size.height
    val color = Color(0xFF192A50)
    val stroke = Stroke(width = 2.dp.toPx())
    if (mobile) {
        drawRoundRect(
            color,
            topLeft = Offset(w * .27f, h * .08f),
            size = Size(w * .46f, h * .84f),
            cornerRadius = CornerRadius(5.dp.toPx()),
            style = stroke,
        )
        drawLine(
            color,
            Offset(w * .44f, h * .80f),
            Offset(w * .56f, h * .80f),
            strokeWidth = 2.dp.toPx(),
        )
    } else {
        drawRoundRect(
            color,
            topLeft = Offset(w * .12f, h * .12f),
            size = Size(w * .76f, h * .57f),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = stroke,
        )
        drawLine(
            color,
            Offset(w * .04f, h * .81f),
            Offset(w * .96f, h * .81f),
            strokeWidth = 3.dp.toPx(),
        )
    }
}

/**
 * The checks run in order, so a name containing both "merak" and "chrome" gets the Meraklı logo.
 * Matching is on the lowercased name, so "Microsoft Word" and "word" both take the blue W branch.
 */
@Composable
fun AppBadge(name: String, modifier: Modifier = Modifier) {
    val lower = name.lowercase()
    when {
        "merak" in lower -> Image(painter = painterResource(R.drawable.merakli_logo),contentDescription = "Merakl\u0131 uygulama simgesi",modifier = modifier.size(36.dp))
        "chrome" in lower -> Canvas(
            modifier
                .size(36.dp)
                .semantics { contentDescription = "Chrome uygulama simgesi" },
        ) {
            val arc = size.minDimension
            // The three 120-degree wedges start at 210, 330 and 90 degrees, so together they close
            // the full circle before the white ring and the blue centre are drawn on top.
            drawArc(Color(0xFFEA4335), 210f, 120f, true)
            drawArc(Color(0xFFFBBC05), 330f, 120f, true)
            drawArc(Color(0xFF34A853), 90f, 120f, true)
            drawCircle(Color.White, arc * .25f)
            drawCircle(Color(0xFF4285F4), arc * .20f)
        }

        else -> Surface(
            modifier = modifier.size(36.dp),
            // Gerçek logolu uygulamalardan sonra güvenli yedek olarak etiket çiz.
            shape = RoundedCornerShape(9.dp),
            color = if ("word" in lower) Color(0xFF185ABD) else ParentCream,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // For any other name the first character is shown in upper case; an empty name
                // gives an empty label on the cream tile.
                Text(if ("word" in lower) "W" else name.take(1).uppercase(), color = if ("word" in lower) Color.White else ParentOrange, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun ParentLink(
    title: String,
    onClick: () -> Unit,
) = Surface(
    Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick),
    shape = RoundedCornerShape(14.dp),
    color = Color.White,
    border = BorderStroke(1.dp, Color(0xFFE3DED4)),
) {
    Row(
        Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f lets the title take all the free width, which pins the chevron to the
        // right edge whatever the title length.
        Text(
            title,
            Modifier.weight(1f),
            color = ink,
            fontWeight = FontWeight.Medium
        )
        Text("›", color = ParentOrange, fontSize = 24.sp)
    }
}

@Composable
fun ParentChoice(
    title: String,
    subtitle: String,
    mobile: Boolean,
    onClick: () -> Unit,
) = ParentCard(modifier = Modifier.clickable(onClick = onClick)) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = RoundedCornerShape(16.dp), color = ParentCream) {
            DeviceGlyph(mobile)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                subtitle,
                color = ParentMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Text("›", color = ParentOrange, fontSize = 28.sp)
    }
}

/**
 * Numeric "last_seen" wins, then numeric "seen" when "last_seen" is absent, then an ISO-8601
 * "last_seen_at". A value of zero or below counts as missing: for example, last_seen=0 falls
 * through to the parse. A failed or blank parse returns 0, which callers treat as never seen.
 */
fun deviceSeen(d: JSONObject): Long {
    val direct = d.optLong("last_seen", d.optLong("seen", 0L)).takeIf { it > 0L }
    if (direct != null) return direct
    return try {
        Instant.parse(d.text("last_seen_at")).epochSecond
    } catch (e: Exception) {
        0L
    }
}

fun seenLabel(d: JSONObject): String {
    val seen = deviceSeen(d)
    // Epoch seconds are printed in Istanbul time with Turkish month names, for example "Son
    // güncelleme: 05 Mar 14:02:09". Any value of zero or below shows the waiting message instead.
    return if (seen <= 0L) "Güncel cihaz bildirimi bekleniyor" else {
        val formatter = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss", Locale("tr"))
            .withZone(ZoneId.of("Europe/Istanbul"))
        "Son güncelleme: ${formatter.format(Instant.ofEpochSecond(seen))}"
    }
}

/** Kayıtları cihaz grubu kimliğine göre toplar; çevrimiçi ve son görülen cihazlar önce gelir. */
fun groupParentDevices(devices: List<JSONObject>): List<ParentDeviceGroup> = devices
    .groupBy { it.text("device_group_id").ifBlank { it.text("device_id") } }
    .filterKeys { it.isNotBlank() }
    .map { (id, list) ->
        val sorted = list.sortedWith(compareByDescending<JSONObject> { it.optBoolean("online") }.thenByDescending(::deviceSeen))
        // groupBy never yields an empty list, so first() always has a record; after the sort it is
        // the online record with the latest time. Records whose group id and device id are both
        // blank were already dropped by the key filter. The groups themselves are then ordered by
        // the same rule, applied to each current record.
        ParentDeviceGroup(id, sorted.first(), sorted)
    }
    .sortedWith(compareByDescending<ParentDeviceGroup> { it.current.optBoolean("online") }.thenByDescending { deviceSeen(it.current) })

@Composable
fun ParentDeviceCard(
    group: ParentDeviceGroup,
    mobile: Boolean,
    onClick: () -> Unit,
) {
    // Only the current record of the group is shown; the other records in the group are not read
    // here.
    val d = group.current
    val online = d.optBoolean("online")
    ParentCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceGlyph(mobile)
            Column(Modifier.weight(1f)) {
                // Mobile and desktop records keep their name under different keys ("name" and
                // "device_name"), and a blank value falls back to a generic label.
                Text(
                    d.text(if (mobile) "name" else "device_name").ifBlank { if (mobile) "Mobil cihaz" else "Bilgisayar" },
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                val stateText = if (online) "\u25cf Çevrimiçi" else "\u25cf Çevrimdışı"
                // takeLast(6) shows the whole id when it is shorter than six characters.
                Text(
                    text = "$stateText · ${d.text("device_id").takeLast(6)}",
                    color = if (online) Color(0xFF18865B) else ParentMuted,
                    fontSize = 12.sp,
                )
            }
            Text("›", color = ParentOrange, fontSize = 24.sp)
        }
        Surface(shape = RoundedCornerShape(14.dp), color = ParentCream) {
            ParentDeviceBadge(online, d)
        }
        Text(seenLabel(d), color = ParentMuted, fontSize = 11.sp)
    }
}

/** The round student mark at the top of the panel; the caller picks the short text it shows. */
@Composable
fun ParentAvatar(label: String) = Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
    // maxLines = 1 keeps the caller's label on a single line inside the 56dp box.
    Text(label, color = ParentOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** The device card's strip: the app in front (or last reported) and the Meraklı lesson on it. */
@Composable
fun ParentDeviceBadge(online: Boolean, d: JSONObject) = Row(
    Modifier.fillMaxWidth().padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    AppBadge(d.text("active_app"))
    Column(Modifier.weight(1f)) {
        // The same active_app value reads as the current foreground app when the device is online,
        // and as the last reported one when it is offline.
        Text(if (online) "Şu an ön planda" else "Son bildirilen uygulama", color = ParentMuted, fontSize = 11.sp)
        Text(d.text("active_app").ifBlank { "Bilgi bekleniyor" }, color = ink, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining, so subject "Matematik" with a blank topic gives
        // "Matematik" with no separator. When both are blank, the line is left out.
        val topic = listOf(d.text("subject"), d.text("topic")).filter { it.isNotBlank() }.joinToString(" · ")
        if (topic.isNotBlank()) Text(topic, color = ParentMuted, fontSize = 12.sp)
    }
}
