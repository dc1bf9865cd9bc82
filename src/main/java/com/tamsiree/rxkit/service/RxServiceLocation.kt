/*
 * Runs a bound service that registers for location updates on a background thread with its own
 * Looper and forwards coordinates and geocoded place names to a single listener. A client binds,
 * gets the service through LocationBinder, and then calls setOnGetLocationListener. Updates that
 * arrive before that call are kept in the string fields but not delivered. onDestroy unregisters,
 * quits the looper and drops the listener.
 */
package com.tamsiree.rxkit.service

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import com.tamsiree.rxkit.RxLocationTool
import com.tamsiree.rxkit.view.RxToast

/**
 * @description 定位服务
 */
class RxServiceLocation : Service() {
    /**
     * 后台定位是否成功
     */
    private var isSuccess = false
    /**
     * Only one listener is held; each call to setOnGetLocationListener replaces it, and onDestroy
     * clears it.
     */
    private var onGetLocationListener: OnGetLocationListener? = null
    /**
     * Values are kept as text and start as "loading...", so a callback that comes before a fix
     * still passes non-null strings. The last* pair is set only by getLastKnownLocation.
     */
    private var lastLatitude = "loading..."
    private var lastLongitude = "loading..."
    private var latitude = "loading..."
    private var longitude = "loading..."
    private var country = "loading..."
    private var locality = "loading..."
    private var street = "loading..."
    private var looper: Looper? = null

    fun setOnGetLocationListener(onGetLocationListener: OnGetLocationListener?) {
        this.onGetLocationListener = onGetLocationListener
    }

    /**
     * 服务位置监听接口
     */
    interface OnGetLocationListener {
        fun getLocation(
            lastLatitude: String?,
            lastLongitude: String?,
            latitude: String?,
            longitude: String?,
            country: String?,
            locality: String?,
            street: String?
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Registration runs on its own thread with a prepared Looper; Looper.loop() then blocks,
        // keeping this thread alive until onDestroy quits its looper.
        val thread = Thread {
            Looper.prepare()
            // The looper is saved so that onDestroy can quit it from outside this thread.
            looper = Looper.myLooper()
            isSuccess = RxLocationTool.registerLocation(applicationContext, 0L, 0L, mOnLocationChangeListener)
            if (isSuccess) {
                RxToast.success("init success")
            }
            Looper.loop()
        }
        thread.start()
    }

    override fun onBind(intent: Intent): IBinder? {
        return LocationBinder()
    }

    override fun onDestroy() {
        RxLocationTool.unRegisterLocation()
        // Quitting lets Looper.loop() return so the thread ends; looper is still null if the
        // thread has not reached myLooper yet.
        looper?.quit()
        onGetLocationListener = null
        super.onDestroy()
    }

    inner class LocationBinder : Binder() {
        val service: RxServiceLocation
            get() = this@RxServiceLocation
    }

    private val mOnLocationChangeListener: RxLocationTool.OnLocationChangeListener = object : RxLocationTool.OnLocationChangeListener {
        // Only the last* fields change here; the listener gets them alongside whatever current
        // values and place names were stored earlier.
        override fun getLastKnownLocation(location: Location) {
            lastLatitude = location.latitude.toString()
            lastLongitude = location.longitude.toString()
            if (onGetLocationListener != null) {
                onGetLocationListener!!.getLocation(lastLatitude, lastLongitude, latitude, longitude, country, locality, street)
            }
        }

        override fun onLocationChanged(location: Location) {
            latitude = location.latitude.toString()
            longitude = location.longitude.toString()
            // The listener fires twice per update, first with the new coordinates but the previous
            // fix's place names, then again after geocoding.
            if (onGetLocationListener != null) {
                onGetLocationListener!!.getLocation(lastLatitude, lastLongitude, latitude, longitude, country, locality, street)
            }
            country = RxLocationTool.getCountryName(
                applicationContext,
                latitude.toDouble(), longitude.toDouble()
            )
            locality = RxLocationTool.getLocality(
                applicationContext,
                latitude.toDouble(), longitude.toDouble()
            )
            street = RxLocationTool.getStreet(
                applicationContext,
                latitude.toDouble(), longitude.toDouble()
            )
            if (onGetLocationListener != null) {
                onGetLocationListener!!.getLocation(lastLatitude, lastLongitude, latitude, longitude, country, locality, street)
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
}
