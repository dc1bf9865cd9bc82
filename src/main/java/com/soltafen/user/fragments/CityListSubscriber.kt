/*
 * On success the list replaces the home fragment's cities and is sent locally under
 * Const.ACTION_REFRESH_CITY, with the cities as "data".
 */
package com.soltafen.user.fragments

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.kt.baselib.view.BaseView
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.City
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import kotlinx.android.synthetic.main.fragment_main.*

/**
 * Open cities ("common/cityList"): kept by the home map and broadcast to the city pickers.
 */
class CityListSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        baseView: BaseView,
        private val fragment: MainFragment
) : RespSubscriber<ArrayList<City>>(baseView) {
    override fun onSuccess(data: ArrayList<City>?, msg: String?) {
        val cities = data ?: arrayListOf()
        // Filled in place rather than replaced, so anything else holding mCities sees the new
        // list.
        fragment.mCities.clear()
        fragment.mCities.addAll(cities)
        // Skipped when the fragment has no context. The map check below still runs.
        fragment.context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent(Const.ACTION_REFRESH_CITY).putParcelableArrayListExtra("data", cities))
        }
        // A pin resolved before the list came could not be matched to an open city: resolve it again.
        if (fragment.view != null && !fragment.isBackMode && fragment.selectCityId.isEmpty() && CApplication.lat != 0.0) {
            fragment.getPoi(fragment.mMapView.map.cameraPosition.target)
        }
    }

    override fun showToast() = showToast
}
