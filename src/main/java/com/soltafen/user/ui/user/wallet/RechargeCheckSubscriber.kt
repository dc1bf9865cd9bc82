/*
 * Passes the rechargeAuth reply string straight into RechargeActivity.rechargePay, so the charge
 * request starts only after this check succeeds.
 */
package com.soltafen.user.ui.user.wallet

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber

/** wallet/rechargeAuth → the one-time token the top-up itself needs. */
class RechargeCheckSubscriber(
    private val toastEnabled: Boolean, baseView: BaseView, view: BaseView,
    activityView: BaseView, private val activity: RechargeActivity
) : RespSubscriber<String>(view) {
    override fun showToast() = toastEnabled

    override fun onSuccess(data: String?, msg: String?) {
        // A null reply is passed on as an empty string.
        activity.rechargePay(data ?: "")
    }
}
