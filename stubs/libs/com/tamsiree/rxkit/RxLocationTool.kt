// Stand-in for RxTool's RxLocationTool (com.tamsiree.rxkit.RxLocationTool): location updates
// from the system LocationManager and address parts from Geocoder, as RxServiceLocation uses them.
package com.tamsiree.rxkit

import android.content.Context
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import java.util.Locale

object RxLocationTool {
    private var myLocationListener: MyLocationListener? = null
    private var mLocationManager: LocationManager? = null

    /**
     * Registers for updates on the best enabled provider (on the calling thread's Looper) and
     * reports the last known fix first. False when location is off or not permitted.
     */
    @JvmStatic
    fun registerLocation(context: Context, minTime: Long, minDistance: Long, listener: OnLocationChangeListener?): Boolean {
        if (listener == null) return false
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = manager.getBestProvider(Criteria().apply { accuracy = Criteria.ACCURACY_FINE }, true) ?: return false
        return try {
            manager.getLastKnownLocation(provider)?.let { listener.getLastKnownLocation(it) }
            val locationListener = MyLocationListener(listener)
            manager.requestLocationUpdates(provider, minTime, minDistance.toFloat(), locationListener)
            mLocationManager = manager
            myLocationListener = locationListener
            true
        } catch (e: SecurityException) {
            false
        }
    }

    @JvmStatic
    fun unRegisterLocation() {
        myLocationListener?.let { mLocationManager?.removeUpdates(it) }
        myLocationListener = null
        mLocationManager = null
    }

    @JvmStatic
    fun getCountryName(context: Context, latitude: Double, longitude: Double): String =
        getAddress(context, latitude, longitude)?.countryName ?: "unknown"

    @JvmStatic
    fun getLocality(context: Context, latitude: Double, longitude: Double): String =
        getAddress(context, latitude, longitude)?.locality ?: "unknown"

    @JvmStatic
    fun getStreet(context: Context, latitude: Double, longitude: Double): String =
        getAddress(context, latitude, longitude)?.getAddressLine(0) ?: "unknown"

    private fun getAddress(context: Context, latitude: Double, longitude: Double): Address? = try {
        Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
    } catch (e: Exception) {
        null
    }

    private class MyLocationListener(private val listener: OnLocationChangeListener) : LocationListener {
        override fun onLocationChanged(location: Location) = listener.onLocationChanged(location)

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) =
            listener.onStatusChanged(provider, status, extras)

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    interface OnLocationChangeListener {
        fun getLastKnownLocation(location: Location)
        fun onLocationChanged(location: Location)
        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
    }
}
