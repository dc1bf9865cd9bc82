/*
 * Turns the confirm button of the cancel-fee dialog into the reason form, opened for result. The
 * answer then comes back under OrderDetailActivity.REQUEST_CANCEL, and the order is reloaded
 * there.
 */
package com.soltafen.user.ui

import cn.kt.baselib.fragment.BaseDialogFragment
import org.jetbrains.anko.startActivityForResult

/**
 * Confirm button of the cancel-fee dialog: opens the reason form for the order. [cost] is the fee
 * the dialog showed; the server charges it when the order is cancelled.
 */
class CancelConfirmListener(val cost: Double, private val subscriber: CancelOrderSubscriber) : BaseDialogFragment.OnResultListener<Any> {
    override fun onResult(code: Int, data: Any?) {
        // Only code 1 acts; any other result closes the dialog without cancelling.
        if (code == 1) {
            subscriber.activity.startActivityForResult<CancelOrder2Activity>(OrderDetailActivity.REQUEST_CANCEL, "id" to subscriber.activity.order.orderId)
        }
    }
}
