/*
 * Read-only wallet row: remark, type, amount, time and the income flag, each taking its default
 * when absent.
 */
package com.soltafen.user.models

/**
 * Wallet flow row; isIncome 1 shows a minus sign.
 */
data class Record(val remark: String? = "") {
    val type: Int? = 0
    val money: Double? = 0.0
    val createTime: String? = ""
    val isIncome: Int? = 0
}
