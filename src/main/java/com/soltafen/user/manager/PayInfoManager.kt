/*
 * Holds one PayInfo in process memory; each savePayInfo call replaces the last, and nothing is
 * written to storage.
 */
package com.soltafen.user.manager

import com.soltafen.user.models.PayInfo

/** Keeps the WeChat prepay parameters the server answered for the payment under way (ui/order/PayInfoSubscriber). */
object PayInfoManager {
    private var payInfo: PayInfo? = null

    fun savePayInfo(payInfo: PayInfo) {
        this.payInfo = payInfo
    }
}
