/*
 * Holds the derived title, context line and action label of one notification.
 */
package com.mimetro.app

data class StudyNoticeText(val title: String, val body: String, val action: String)
