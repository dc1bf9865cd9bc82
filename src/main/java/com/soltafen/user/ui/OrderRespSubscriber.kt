/*
 * Handles the order-submit response for CallCarFragment: orderNo and orderId are read from the
 * JSON and passed to the parent fragment's onWaitResponse, and on error the message is also shown
 * as a toast.
 */
package com.soltafen.user.ui

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.fragments.OrderServiceMainFragment
import com.soltafen.user.net.RespSubscriber

class OrderRespSubscriber(
    private val showToast: Boolean,
    private val view: BaseView,
    superView: BaseView,
    private val fragment: CallCarFragment
) : RespSubscriber<JsonObject>(superView) {

    override fun showToast() = showToast

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        resp?.let {
            val orderNo = it.optString("orderNo")
            // Only a MainFragment or OrderServiceMainFragment parent receives the ids; any other
            // parent, or a null response, changes nothing.
            val orderId = it.optString("orderId")
            (fragment.parentFragment as? MainFragment)?.onWaitResponse(orderNo, orderId)
            (fragment.parentFragment as? OrderServiceMainFragment)?.onWaitResponse(orderNo, orderId)
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // requireActivity throws if the fragment is no longer attached.
        Toast.makeText(fragment.requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }
}
