@file:JvmName("NativeStateKt")

package com.mimetro.app

/**
 * Matching is exact and case-sensitive; any other code, including empty, shows as "Üye".
 */
fun roleLabel(role: String): String = when (role) {
  "ogretmen" -> "Öğretmen"
  "admin" -> "Yönetici"
  "ogrenci" -> "Öğrenci"
  "veli" -> "Veli"
  else -> "Üye"
}
