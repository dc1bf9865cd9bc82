/*
 * One trip line of an invoice: ride time, service name, both addresses and the amount paid, all
 * read-only after parsing.
 */
package com.soltafen.user.models

import java.io.Serializable

/**
 * Trip on an invoice.
 */
data class InvoiceTrip(val ridingTime: String? = "") : Serializable {
    val serviceName: String? = ""
    val depAddress: String? = ""
    val destAddress: String? = ""
    val payMoney: Double? = 0.0
}
