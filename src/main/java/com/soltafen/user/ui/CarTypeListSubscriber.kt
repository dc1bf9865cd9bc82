/*
 * Turns the car-type list response into selection state on CallCarFragment: it replaces carTypes,
 * preselects entries, rebuilds orderBody's moduleIds and money from them, then redraws
 * carTypeAdapter.
 */
package com.soltafen.user.ui

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.CarType
import com.soltafen.user.net.RespSubscriber

class CarTypeListSubscriber(
    private val showToast: Boolean,
    private val view: BaseView,
    superView: BaseView,
    private val fragment: CallCarFragment
) : RespSubscriber<ArrayList<CarType>>(superView) {

    override fun showToast() = showToast

    override fun onSuccess(resp: ArrayList<CarType>?, msg: String?) {
        // Cleared first, so a null response leaves an empty list.
        fragment.carTypes.clear()
        resp?.let {
            fragment.carTypes.addAll(resp)
        }
        if (fragment.carTypes.isNotEmpty()) {
            //默认选中
            fragment.orderBody.moduleIds.clear()
            fragment.carTypes.forEach {
                // Every type with moduleId 2 or 3 is selected, and money is overwritten each time,
                // so the last match sets the price.
                if(it.moduleId == 3 || it.moduleId == 2) {
                    it.isSelected = true
                    // For example, moduleId 2 with typeId 5 adds "2,5".
                    fragment.orderBody.moduleIds.add("${it.moduleId},${it.typeId}")
                    fragment.orderBody.money = it.cost?:0.0
                }
            }
        }
        fragment.carTypeAdapter.notifyDataSetChanged()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
