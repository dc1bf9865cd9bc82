package com.soltafen.user.ui.user

import android.widget.TextView
import cn.kt.baselib.ui.BaseView
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.JsonUtils
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R

class BalanceSubscriber(val showToast: Boolean, val baseView: BaseView, view: BaseView, val activity: PerfectInvoiceInfoActivity) : RespSubscriber(view) {
    override fun showToast(): Boolean {
        return showToast
    }
    override fun onSuccess(resp: Any?, msg: String?) {
        val res = resp as JsonObject?
        if (res != null) {
            activity.balanceMoney = JsonUtils.getDouble(res,"balanceMoney")
            activity.findViewById<TextView>(R.id.tv_balance_money).text = "" + CommonUtils.formatMoney(activity.balanceMoney)
            if (activity.checkCanUseBalance()) {
                activity.payType = 0
                activity.selectPayTypeOf(activity.findViewById<TextView>(R.id.tv_balance_pay))
                CommonUtils.show( activity.findViewById<TextView>(R.id.tv_charge_balance) )
                CommonUtils.show( activity.findViewById<TextView>(R.id.tv_balance_low) )
            }else {
                CommonUtils.hide( activity.findViewById<TextView>(R.id.tv_charge_balance) )
                CommonUtils.hide( activity.findViewById<TextView>(R.id.tv_balance_low) )
            }
        }
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
