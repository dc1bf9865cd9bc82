/*
 * Passes the nearby drivers to the home fragment for drawing, treating a null list as empty.
 */
package com.soltafen.user.fragments

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.NearbyDriver
import com.soltafen.user.net.RespSubscriber

/**
 * Online drivers around the pickup ("order/userOrder/nearDrivers"), drawn as cars while no order is under way.
 */
class NearbyDriversSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        private val fragment: MainFragment,
        baseView: BaseView
) : RespSubscriber<ArrayList<NearbyDriver>>(baseView) {
    override fun onSuccess(data: ArrayList<NearbyDriver>?, msg: String?) {
        // A response that arrives after the view is gone, or while in back mode, draws nothing.
        if (fragment.view != null && !fragment.isBackMode) {
            fragment.drawNearbyDrivers(data ?: arrayListOf())
        }
    }

    override fun showToast() = showToast
}
