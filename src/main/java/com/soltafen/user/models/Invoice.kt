/*
 * Invoice request and record in one class: the form screen sets its fields and toMap builds the
 * apply body, while the detail answer is parsed back into the same fields, including the trips in
 * list.
 */
package com.soltafen.user.models

import java.io.Serializable

/**
 * Invoice: filled in by PerfectInvoiceInfoActivity ("invoice/apply"), read back by "invoice/detail".
 */
class Invoice : Serializable {
    /**
     * id, orderNo, postFee, state, stateStr, express, postNumber, createTime and list are left out
     * of toMap, so they are only ever filled from answers.
     */
    var id: String? = ""
    var userId: String? = ""
    var orderNo: String? = ""
    /** Comma separated order ids. */
    var orderIds: String? = ""
    /** 0 electronic, 1 paper. */
    var type: Int = 0
    /** "0" company, "1" personal. */
    var titleType: String? = ""
    var title: String? = ""
    var taxNumber: String? = ""
    var receiver: String? = ""
    var contact: String? = ""
    var email: String? = ""
    var address: String? = ""
    var area: String? = ""
    var mark: String? = ""
    var contactInfo: String? = ""
    var bankInfo: String? = ""
    var invoiceMoney: Double? = 0.0
    var postFee: Double = 0.0
    var payType: String? = ""
    /** 0 unpaid, 3 shipped. */
    var state: Int = 0
    var stateStr: String? = ""
    var express: String? = ""
    var postNumber: String? = ""
    var createTime: String? = ""
    /**
     * Starts as an empty list, so an answer without trips still gives a list to iterate.
     */
    var list: ArrayList<InvoiceTrip> = ArrayList()

    /** Body of "invoice/apply". */
    fun toMap(): Map<String, Any?> = mapOf(
        "type" to type,
        "titleType" to titleType,
        "orderIds" to orderIds,
        "userId" to userId,
        "invoiceMoney" to invoiceMoney,
        "title" to title,
        "taxNumber" to taxNumber,
        "receiver" to receiver,
        "contact" to contact,
        "address" to address,
        "email" to email,
        "area" to area,
        "mark" to mark,
        "contactInfo" to contactInfo,
        "bankInfo" to bankInfo,
        "payType" to payType
    )
}
