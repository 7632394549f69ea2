package com.mimetro.app

import androidx.compose.ui.graphics.Color

val EditorialNavy = Color(0xFF102C46)
val EditorialGold = Color(0xFFE0A526)
val EditorialOrange = Color(0xFFF27B18)
val EditorialMuted = Color(0xFF69758B)
