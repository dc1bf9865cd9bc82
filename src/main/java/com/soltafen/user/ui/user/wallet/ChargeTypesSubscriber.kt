/*
 * Refills RechargeActivity's moneyList from the reply and redraws its chooseMoneyAdapter. That
 * adapter must be built on the same list for the grid to change.
 */
package com.soltafen.user.ui.user.wallet

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber

/** wallet/chargeTypeList → the preset amounts of RechargeActivity. */
class ChargeTypesSubscriber(
    private val toastEnabled: Boolean, baseView: BaseView, view: BaseView,
    private val activity: RechargeActivity
) : RespSubscriber<ArrayList<JsonObject>>(view) {
    override fun showToast() = toastEnabled

    override fun onSuccess(data: ArrayList<JsonObject>?, msg: String?) {
        // Clearing first means a null reply empties the grid instead of leaving stale amounts.
        activity.moneyList.clear()
        data?.let { activity.moneyList.addAll(it) }
        activity.chooseMoneyAdapter.notifyDataSetChanged()
    }
}
