/*
 * Runs the trip safety screen. The share button shows a non-cancelable dialog and posts the order
 * id to fetch order info, and OrderInfoSubscriber turns the result into a share dialog. The alarm
 * button dials a fixed number.
 */
package com.soltafen.user.ui.taxi

import android.os.Bundle
import androidx.core.view.ViewCompat
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_trip_safe_center.*
import org.jetbrains.anko.dip

class TripSafeCenterActivity : TitleActivity() {
  /**
   * Both are internal so OrderInfoSubscriber can read them. A missing id becomes an empty string
   * and a missing mode becomes 0, and the request is still sent.
   */
  internal val id: String by lazy { intent.getStringExtra("id") ?: "" }
  internal val mode: Int by lazy { intent.getIntExtra("mode", 0) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trip_safe_center)

    title = "安全中心"
    ViewCompat.setElevation(flAlarm, dip(5).toFloat())
    flShareTrip.setOnClickListener {
      showDialog(canCancel = false)
      getOrderDetail()
    }
    flAlarm.setOnClickListener {
      alarmCall()
    }
  }

  private fun getOrderDetail() {
    ApiEndpoints.apiService.post("order/userOrder/getOrderInfo",
      mapOf("orderId" to id).toRequestBody())
      .applySchedulers()
      .subscribe(OrderInfoSubscriber(true, this, this, this))
  }

  private fun alarmCall() {
    val policePhone = "110"
    this.callPhone(policePhone)
  }
}
