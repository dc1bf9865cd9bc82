/*
 * Closes the usual-address screen once the address update request succeeds. The chosen search
 * result, coordinates and tag are passed in at construction. onSuccess combines them with the
 * activity's current city and cityId into an Address, returns it as the "data" extra with
 * RESULT_OK, and then finishes the activity.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.soltafen.user.models.Address
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.RespSubscriber

class AddressUpdateSubscriber(
    private val showToast: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: SetUsualAddressActivity,
    private val result: SearchResult,
    private val lat: Double,
    private val lon: Double,
    private val tagName: String
) : RespSubscriber<JsonObject>(baseView) {

    override fun showToast(): Boolean {
        return showToast
    }

    /**
     * The response body is never read, and the address text becomes an empty string when the
     * search result has no tip.
     */
    override fun onSuccess(data: JsonObject?, msg: String?) {
        val address = Address()
        address.address = result.tip?.name ?: ""
        address.lat = lat
        address.lon = lon
        address.tagName = tagName
        address.city = activity.city
        address.cityId = activity.cityId
        address.cityCode = result.cityCode
        val intent = Intent()
        intent.putExtra("data", address)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }


}
