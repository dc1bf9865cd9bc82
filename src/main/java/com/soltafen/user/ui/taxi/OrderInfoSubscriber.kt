/*
 * Handles the order-info response requested by TripSafeCenterActivity: a non-null order opens a
 * share-trip dialog carrying the activity's id, mode and the order, and toastEnabled decides
 * whether the base subscriber shows toasts.
 */
package com.soltafen.user.ui.taxi

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.Order
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.common.dialog.ShareTripDialog
import org.jetbrains.anko.support.v4.withArguments

class OrderInfoSubscriber(private val toastEnabled: Boolean, private val view: BaseView, superView: BaseView, private val activity: TripSafeCenterActivity) : RespSubscriber<Order>(superView) {
  override fun onSuccess(resp: Order?, msg: String?) {
    // A null body is dropped silently, so no dialog appears.
    if (resp != null) {
      ShareTripDialog().withArguments(
        "id" to activity.id,
        "data" to resp,
        "type" to activity.mode).show(activity.supportFragmentManager, "std")
    }
  }

  override fun showToast(): Boolean = toastEnabled

  override fun onError(code: Int, msg: String) {
    super.onError(code, msg)
  }
}
