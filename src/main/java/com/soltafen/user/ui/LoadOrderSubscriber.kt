package com.soltafen.user.ui

import cn.kt.baselib.c.BaseView
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.models.Order

class LoadOrderSubscriber(private val cancelable: Boolean, private val view : BaseView, baseView: BaseView, private val activity: HeatMapActivity) : RespSubscriber(baseView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        // A null response leaves the displayed order unchanged; a non-Order response throws
        // ClassCastException.
        if (resp == null) return
        HeatMapActivity.refreshOrder(activity,resp as Order)
        HeatMapActivity.showOrder(activity)
        HeatMapActivity.clearState(activity)
    }

    override fun isCancelable(): Boolean {
        return cancelable
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }



}
