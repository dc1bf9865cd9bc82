/*
 * One model for both ride-credit tiers and purchase records; isSelected starts false for every
 * parsed entry unless the answer sets it.
 */
package com.soltafen.user.models

/**
 * Ride-credit purchase tier ("expenseMoney/rule") or purchase record.
 */
data class Deduction(val id: String? = "") {
    val buyMoney: Double? = 0.0
    val returnMoney: Double? = 0.0
    val createTime: String? = ""
    var isSelected: Boolean = false
}
