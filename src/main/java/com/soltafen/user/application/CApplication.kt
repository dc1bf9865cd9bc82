/*
 * Holds app-wide state and wiring. On start it initializes MMKV and the activity list. In the
 * isMainProcess block it configures Umeng, sets the platform keys and connects the socket client.
 * Location fixes update the coordinates in the companion object and are then passed on to the
 * registered listeners. Socket lines are parsed into driver-position and order-state events for
 * their listener lists, and the Const.LOGOUT code clears the login. The listener lists hold strong
 * references, so owners must remove their listeners.
 */
package com.soltafen.user.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cn.zmyf.netty.NettyClient
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.HeartBeatHandler
import com.soltafen.user.response.Const
import com.soltafen.user.response.clearLoginInfo
import com.soltafen.user.response.isMainProcess
import com.soltafen.user.ui.common.listener.DriverLocationListener
import com.soltafen.user.ui.common.listener.TripListener
import com.tencent.mmkv.MMKV
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import io.netty.handler.timeout.IdleStateHandler
import org.json.JSONException
import org.json.JSONObject

class CApplication : Application(), AMapLocationListener {

    companion object {
        /** Seconds without a write after which HeartBeatHandler sends a heartbeat. */
        private const val HEARTBEAT_SECONDS = 10

        /** Live activities, oldest first; the last one is on top. */
        val activities: MutableList<Activity> = ArrayList()

        /** Last located position; 0.0 until the first fix. */
        var lat = 0.0
        var lng = 0.0
        var adCode = ""
        var cityCode = ""
        /** The AMap area code of the last fix (the server's city ids come from "common/cityList"). */
        var cityId = ""
        private var city = ""

        /** Request bodies go out signed (response/Exts.kt toRequestBody). */
        fun isEncrypt(): Boolean = true

        /** Name of the located city, "" before the first fix. */
        fun currentCity(): String = city
    }

    /** Cache of "more/queryAppSet". */
    var appSetting: ArrayList<AppSetting> = ArrayList()

    private val locationListeners = ArrayList<AMapLocationListener>()
    private val driverLocationListeners = ArrayList<DriverLocationListener>()
    private val tripListeners = ArrayList<TripListener>()
    private var locationClient: AMapLocationClient? = null

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // Activities join the list when created and leave when destroyed, so the list is in
        // creation order.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        isMainProcess {
            UMConfigure.init(this, Const.UMENG_KEY, "umeng", UMConfigure.DEVICE_TYPE_PHONE, "")
            PlatformConfig.setWeixin(Const.WX_APP_ID, Const.WX_SECRET)
            PlatformConfig.setQQZone(Const.QQ_APP_ID, Const.QQ_SECRET)
            // The factory builds new handler instances on every call, because Netty's
            // IdleStateHandler keeps per-channel state. With reader and all-idle times at 0, only
            // a pause in writes of HEARTBEAT_SECONDS raises an idle event.
            NettyClient.getInstance().init(
                ApiEndpoints.getServerHost(), ApiEndpoints.getSocketPort(),
                { listOf(IdleStateHandler(0, HEARTBEAT_SECONDS, 0), HeartBeatHandler()) },
                ::onSocketMessage
            )
        }
    }

    fun startLocation() {
        // The client is created once, with default options and this Application as its listener,
        // and later calls reuse it.
        val client = locationClient ?: AMapLocationClient(this).also {
            it.setLocationOption(AMapLocationClientOption())
            it.setLocationListener(this)
            locationClient = it
        }
        client.startLocation()
    }

    fun stopLocation() {
        // Does nothing if location was never started.
        locationClient?.stopLocation()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // A null location or a non-zero errorCode leaves the stored position unchanged. Listeners
        // still receive that location, so they must check errorCode themselves.
        if (location != null && location.errorCode == 0) {
            lat = location.latitude
            lng = location.longitude
            adCode = location.adCode ?: ""
            cityCode = location.cityCode ?: ""
            cityId = adCode
            city = location.city ?: ""
        }
        // Iterating over a copy lets a listener remove itself during the call without a
        // ConcurrentModificationException.
        locationListeners.toList().forEach { it.onLocationChanged(location) }
    }

    fun addLocationListener(listener: AMapLocationListener) {
        // Adding the same listener twice has no effect, so a single remove always detaches it.
        if (!locationListeners.contains(listener)) locationListeners.add(listener)
    }

    fun removeLocationListener(listener: AMapLocationListener) {
        locationListeners.remove(listener)
    }

    fun addDriverLocationListener(listener: DriverLocationListener) {
        if (!driverLocationListeners.contains(listener)) driverLocationListeners.add(listener)
    }

    fun removeDriverLocationListener(listener: DriverLocationListener) {
        driverLocationListeners.remove(listener)
    }

    fun addTripListener(listener: TripListener) {
        if (!tripListeners.contains(listener)) tripListeners.add(listener)
    }

    fun removeTripListener(listener: TripListener) {
        tripListeners.remove(listener)
    }

    /**
     * One socket line, on the main thread: {"code": "<code>", "data": "<JSON text>"}.
     * "11" driver position, "12" order state, "20" signed in elsewhere.
     */
    private fun onSocketMessage(line: String) {
        try {
            val message = JSONObject(line)
            // data arrives as JSON text inside the outer object and is parsed again in each case.
            // A malformed outer line or malformed data drops the whole message.
            val data = message.optString("data")
            when (message.optString("code")) {
                "11" -> {
                    val json = JSONObject(data)
                    driverLocationListeners.toList().forEach { it.onDriverLocationChange(json) }
                }
                "12" -> onOrderState(JSONObject(data))
                Const.LOGOUT.toString() -> {
                    clearLoginInfo()
                    // If no activity is alive, SingleLoginGuard is not called after the login is
                    // cleared.
                    activities.lastOrNull()?.let { SingleLoginGuard.instance(it) }
                }
            }
        } catch (e: JSONException) {
            // Not a message of ours; ignored.
        }
    }

    private fun onOrderState(json: JSONObject) {
        val orderId = json.optString("orderId")
        // A missing state reads as -1 and a missing cancelCode as 0. States not listed call no
        // listener. Example: state 15 with cancelCode 2 calls orderCanceled(orderId, 2) on every
        // trip listener.
        val state = json.optInt("state", -1)
        val cancelCode = json.optInt("cancelCode")
        tripListeners.toList().forEach {
            when (state) {
                3 -> it.onDriverResponse(orderId)
                4 -> it.onGoStartAddress(orderId)
                5 -> it.onArriveStartAddress(orderId)
                6 -> it.passengerInCar(orderId)
                7 -> it.startTrip(orderId)
                8 -> it.finishTrip(orderId)
                15, 20, 21, 22 -> it.orderCanceled(orderId, cancelCode)
            }
        }
    }
}
