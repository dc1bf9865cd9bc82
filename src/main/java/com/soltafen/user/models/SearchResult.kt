/*
 * One model for every row of the address lists: item rows use tip, poit, subData, point, city and
 * cityCode, and title rows use only content and typeIcon, with type telling them apart.
 */
package com.soltafen.user.models

import com.amap.api.services.core.PoiItem
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.SubPoiItem

/**
 * Row of an address search list (type 0 item, 1 section title), kept as Gson in the search history.
 */
data class SearchResult(val id: String? = "") {
    var type: Int = 0
    var tip: Tip? = null
    var poit: PoiItem? = null
    var subData: ArrayList<SubPoiItem> = ArrayList()
    var point: CityPoint? = null
    var city: String? = ""
    var cityCode: String? = ""
    /** Section title text. */
    var content: String? = ""
    /** Section title icon. */
    var typeIcon: Int = 0
}
