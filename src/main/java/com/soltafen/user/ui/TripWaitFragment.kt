/*
 * Shows a waiting panel while a ride order searches for a car. On first visibility it registers
 * with the application for trip and driver-location events, starts the Netty client, and takes the
 * order either from the arguments or by fetching it by id. refreshStateUI reads the order's times
 * and, for states 0 and 2, starts an endless spinner and a once-per-second handler loop that
 * prints the elapsed wait. OrderInfoSubscriber writes a fetched order back into mOrder and reruns
 * refreshStateUI. onDestroyView stops the loop and spinner, and onDestroy unregisters the
 * listeners.
 */
package com.soltafen.user.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.animation.LinearInterpolator
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.view.BaseView
import cn.zmyf.netty.NettyClient
import com.soltafen.user.application.CApplication
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.fragments.OrderServiceMainFragment
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.common.listener.DriverLocationListener
import com.soltafen.user.ui.common.listener.TripListener
import com.velrero.user.R
import kotlinx.android.synthetic.main.fragment_trip_bottom.*
import org.json.JSONObject
import cn.kt.baselib.utils.applySchedulers

class TripWaitFragment : BaseFragment(), Handler.Callback,
    TripListener, DriverLocationListener {

    override fun contentViewId(): Int = R.layout.fragment_trip_bottom

    private var objectAnimator: ObjectAnimator? = null
    /**
     * Created on first use with this fragment as callback, so every message it delivers is handled
     * by handleMessage.
     */
    private val handler = lazy {
        Handler(this)
    }

    private var mOrder = Order()
    private var waitTime = ""
    // 开始行程时间
    private var beginTravelTime = ""

    override fun onFirstVisibleToUser() {
        // 添加TripListener
        val application = activity?.application
        if (application is CApplication) {
            application.addDriverLocationListener(this)
            application.addTripListener(this)
        }
        // Without a "data" argument an empty Order is used, whose empty orderId sends control to
        // the fetch-by-id branch below.
        val order = if (arguments?.containsKey("data") == true) {
            arguments?.getSerializable("data") as Order
        } else {
            Order()
        }
        NettyClient.getInstance().start()
        mOrder = order
        // If there is neither an order id nor an "id" argument, nothing is fetched and no spinner
        // or timer starts.
        if (mOrder.orderId.isNullOrEmpty()) {
            if (arguments?.containsKey("id") == true) {
                getOrderInfo(arguments?.getString("id") ?: "")
            }
        } else {
            refreshStateUI()
        }
        tv_order_cancel.setOnClickListener {
            val parentFragment = parentFragment
            if (parentFragment is MainFragment) {
                parentFragment.cancelOrder()
            }
            if (parentFragment is OrderServiceMainFragment) {
                parentFragment.cancelOrder()
            }
        }
    }

    // 刷新页面状态
    private fun refreshStateUI() {
        // Clearing any pending tick first keeps a second call, such as the one after a fetch, from
        // running two ticking loops at once.
        handler.value.removeMessages(0)
        waitTime = mOrder.waitTime ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        when (mOrder.state) {
            // Only states 2 and 0 start the spinner and timer; every other state leaves both off.
            2, 0 -> {
                tv_content.text = "正为您寻找车辆"
                loadingRotate()
                handler.value.sendEmptyMessage(0)
            }
        }
    }

    // 刷新订单信息
    private fun getOrderInfo(orderId: String) {
        val observable = ApiEndpoints.apiService
            .post(
                "order/userOrder/getOrderInfo",
                mapOf(
                    "orderId" to orderId
                ).toRequestBody()
            )
        // The flag true makes the subscriber show toasts; this fragment serves as both views and
        // as the target for the result.
        observable.applySchedulers().subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            0 -> {
                val view = tv_wait_time
                // An empty wait start time shows 00:00.
                if (waitTime.isEmpty()) {
                    view.text = String.format("已等待%02d:%02d", 0, 0)
                } else {
                    // 开始等待的时间
                    val durationMillis = System.currentTimeMillis() - DateUtils.parseDate(
                        waitTime,
                        "yyyy-MM-dd HH:mm:ss"
                    )
                    // now - start
                    val second = durationMillis / 1000
                    // For example, 125000 ms gives second 125 and the text 02:05; minutes are not
                    // capped, so 3700 s shows 61:40.
                    view.text = String.format("已等待%02d:%02d", second / 60, second % 60)
                }
                // Re-posting itself keeps the loop alive until removeMessages(0) runs in
                // refreshStateUI or onDestroyView.
                handler.value.sendEmptyMessageDelayed(0, 1000)
            }
        }
        return true
    }

    override fun onDriverResponse(orderId: String) {
        // Only the in-memory state changes; the UI is not refreshed, so the spinner and timer keep
        // running.
        mOrder.state = 3
    }

    override fun orderCanceled(orderId: String, code: Int) {
    }

    override fun onDriverLocationChange(json: JSONObject) {
    }

    override fun onArriveStartAddress(orderId: String) {
    }

    override fun onGoStartAddress(orderId: String) {
    }

    override fun passengerInCar(orderId: String) {
    }

    override fun startTrip(orderId: String) {
    }

    override fun finishTrip(orderId: String) {
    }

    override fun onDestroyView() {
        // The tick writes to tv_wait_time, so it must stop before the view is destroyed.
        handler.value.removeMessages(0)
        stopRotate()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        val application = activity?.application
        if (application is CApplication) {
            application.removeDriverLocationListener(this)
            application.removeTripListener(this)
        }
    }

    private fun loadingRotate() {
        objectAnimator = ObjectAnimator.ofFloat(
            image_loading,
            "rotation", 0f, 360f * 2
        )
        objectAnimator?.interpolator = LinearInterpolator()
        // 无限循环
        objectAnimator?.repeatCount = ValueAnimator.INFINITE
        objectAnimator?.duration = 1000
        objectAnimator?.start()
    }

    private fun stopRotate() {
        objectAnimator?.cancel()
    }


    class OrderInfoSubscriber(
        private val showToastFlag: Boolean,
        private val baseView: BaseView,
        view: BaseView,
        private val fragment: TripWaitFragment
    ) : RespSubscriber<Order>(view) {

        override fun showToast(): Boolean = showToastFlag

        /**
         * A null response leaves mOrder and the UI unchanged.
         */
        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                fragment.mOrder = it
                fragment.refreshStateUI()
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
