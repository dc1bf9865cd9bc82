/*
 * Handles a trip fee response by copying postFee and fullMoney into the invoice trip activity,
 * then asking that activity to set up its fee, dialog and view.
 */
package com.soltafen.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.net.RespSubscriber
import cn.kt.baselib.utils.optDouble

class TripFeeSubscriber(private val toastEnabled: Boolean, private val view: BaseView, loadingView: BaseView,
private val activity: InvoiceChooseTripActivity):RespSubscriber<JsonObject>( loadingView){

    override fun onSuccess(t: JsonObject?, msg: String?) {
        // A null body leaves the activity's fee fields as they were, but the three setup calls
        // below still run.
        if (t != null) {
            t.apply {
                activity.postFee = this.optDouble("postFee")
                activity.fullMoney = this.optDouble("fullMoney")
            }
        }
        activity.initTripFee()
        activity.showDialog()
        activity.initView()
    }

    /**
     * Toasting follows the toastEnabled flag passed in.
     */
    override fun showToast(): Boolean {
        return toastEnabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
