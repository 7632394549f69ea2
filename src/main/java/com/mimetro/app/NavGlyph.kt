/*
 * Draws one of a small set of outline icons, picked by a string key, into a fixed 24 dp canvas.
 * Each shape is described in a 24-unit grid and scaled to the canvas size, so drawing code never
 * deals with pixels. Keys that are not matched get a head-and-shoulders figure instead of failing.
 */
package com.mimetro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

@Composable
fun NavGlyph(key: String, color: Color = ink) {
    Canvas(Modifier.size(24.dp)) {
        // This width is in grid units because it is used inside the scale transform, so it
        // thickens along with the icon; the drawLine calls repeat 1.8f for the same reason.
        val stroke = Stroke(width = 1.8f)
        // Glyphs are laid out on a 24x24 grid and scaled to the canvas size.
        withTransform({ scale(size.width / 24f, size.height / 24f, Offset.Zero) }) {
            when (key) {
                "home" -> {
                    // One path holds two pieces: moveTo(5, 9) lifts the pen, so the roof and the
                    // walls-and-door outline are not joined.
                    drawPath(Path().apply { moveTo(2f, 11f); lineTo(12f, 3f); lineTo(22f, 11f); moveTo(5f, 9f); lineTo(5f, 21f); lineTo(10f, 21f); lineTo(10f, 15f); lineTo(14f, 15f); lineTo(14f, 21f); lineTo(19f, 21f); lineTo(19f, 9f) }, color, style = stroke)
                }
                "homework" -> {
                    drawRoundRect(color, topLeft = Offset(4f, 3f), size = Size(16f, 19f), cornerRadius = CornerRadius(2f, 2f), style = stroke)
                    drawLine(color, Offset(7f, 12f), Offset(10f, 15f), strokeWidth = 1.8f)
                    drawLine(color, Offset(10f, 15f), Offset(17f, 8f), strokeWidth = 1.8f)
                }
                "conversations" -> {
                    drawRoundRect(color, topLeft = Offset(3f, 3f), size = Size(18f, 15f), cornerRadius = CornerRadius(4f, 4f), style = stroke)
                    drawLine(color, Offset(7f, 18f), Offset(5f, 22f), strokeWidth = 1.8f)
                    // it = 0, 1, 2 places dots at x = 8, 12 and 16, centred on the bubble's
                    // midline x = 12.
                    repeat(3) { drawCircle(color, radius = 1f, center = Offset(8f + it * 4f, 10f)) }
                }
                "study_sessions", "explore" -> {
                    drawRoundRect(color, topLeft = Offset(3f, 4f), size = Size(18f, 17f), cornerRadius = CornerRadius(2f, 2f), style = stroke)
                    drawLine(color, Offset(12f, 4f), Offset(12f, 21f), strokeWidth = 1.8f)
                }
                else -> {
                    drawCircle(color, radius = 4f, center = Offset(12f, 7f), style = stroke)
                    // Sweeping 180° from 180° traces the top half of an oval spanning x 4..20, y
                    // 14..28. Only y 14..21 is drawn, which forms the shoulders below the head
                    // circle.
                    drawArc(color, 180f, 180f, false, topLeft = Offset(4f, 14f), size = Size(16f, 14f), style = stroke)
                }
            }
        }
    }
}
