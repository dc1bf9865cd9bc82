/*
 * Message-centre row; the two read flags are mutable, so a row can be marked read in place, while
 * the other fields are fixed once parsed.
 */
package com.soltafen.user.models

/**
 * Message centre entry: isMessage 1 system message, 0 notice (opened at ApiEndpoints.noticeUrl + id).
 */
data class NoticeMsg(val id: String? = "") {
    val title: String? = ""
    val createTime: String? = ""
    /** Picture path, relative to the base URL unless it starts with http. */
    val coverPlan: String? = ""
    val isMessage: Int? = 0
    var messageIsRead: Int? = 0
    var noticeIsRead: Int? = 0
}
