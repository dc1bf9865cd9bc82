/*
 * Passes a fetched Order to OrderDetailActivity by calling refreshOrder and then showOrder. A null
 * response changes nothing.
 */
package com.soltafen.user.ui

import cn.kt.baselib.view.BaseView
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.models.Order

class LoadOrderSubscriber(private val cancelable: Boolean, private val view : BaseView, baseView: BaseView, private val activity: OrderDetailActivity) : RespSubscriber<Order>(baseView) {

    override fun onSuccess(resp: Order?, msg: String?) {
        if (resp == null) return
        activity.refreshOrder(resp)
        activity.showOrder()
    }

    override fun isCancelable(): Boolean {
        return cancelable
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }



}
