/*
 * Handles the reply to the recommended departure point request. It rebuilds the activity's shared
 * list with a title row and one row per returned point, refreshes the adapter, and hands a
 * non-empty keyword on to the map tip search.
 */
package com.soltafen.user.ui.special_line

import cn.kt.baselib.view.BaseView
import com.soltafen.user.models.CityPoint
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.RespSubscriber
import java.util.ArrayList

class DepCityPointSubscriber(private val toastEnabled: Boolean,
                             private val baseView: BaseView, view: BaseView,
                             private val activity: SelectStartAddressActivity,
                             private val keyword: String) : RespSubscriber<ArrayList<CityPoint>>(view) {
    /**
     * The same flag passed as toastEnabled decides whether errors are toasted.
     */
    override fun showToast(): Boolean {
        return toastEnabled
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: ArrayList<CityPoint>?, msg: String?) {
        // The list is cleared on every reply. A null or empty response therefore leaves it empty
        // and adds no title.
        activity.mResults.clear()
        resp?.apply {//添加推荐上车点
            if (isNotEmpty()) {
                activity.addRecommendPointsTitle()
                forEach {
                    SearchResult().apply {
                        point = it
                    }.apply {
                        activity.mResults.add(this)
                    }
                }
            }
        }
        activity.mAdapter.notifyDataSetChanged()
        // The tip search starts only after the recommended rows are in place, so its rows are
        // appended below them.
        if (keyword.isNotEmpty()) activity.searchPoi(keyword)
    }
}
