/*
 * Stores the balance sent by the server on PerfectInvoiceInfoActivity, shows it formatted, and
 * switches the page's payment options depending on whether the activity says the balance can be
 * used.
 */
package com.soltafen.user.ui.user

import android.widget.TextView
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.formatMoney

class BalanceSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber<JsonObject>(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            // canUseBalance() is called after this assignment, so it sees the new balance.
            activity.balanceMoney = res.optDouble("balanceMoney")
            activity.findViewById<TextView>(R.id.tv_balance_money).text = "" + activity.balanceMoney.formatMoney()
            // When canUseBalance() allows it, the pay type becomes 0, the balance option is marked
            // selected, and the recharge link and low-balance hint are hidden. Otherwise both are
            // shown and payType is left unchanged.
            if (activity.canUseBalance()) {
                activity.payType = 0
                activity.changePayTypeUI(activity.findViewById<TextView>(R.id.tv_balance_pay))
                activity.findViewById<TextView>(R.id.tv_charge_balance).hide()
                activity.findViewById<TextView>(R.id.tv_balance_low).hide()
            }else {
                activity.findViewById<TextView>(R.id.tv_charge_balance).show()
                activity.findViewById<TextView>(R.id.tv_balance_low).show()
            }
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
