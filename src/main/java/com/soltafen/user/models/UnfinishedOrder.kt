/*
 * In-service order: id, number and state; ServiceOrderSubscriber keeps the first one and shows its
 * orderNo.
 */
package com.soltafen.user.models

/**
 * Order of the user still in service ("home/getServiceOrderList").
 */
data class UnfinishedOrder(val orderId: String? = "") {
    val orderNo: String? = ""
    val state: Int? = 0
}
