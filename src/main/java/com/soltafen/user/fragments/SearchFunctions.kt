/*
 * Wraps the blocking map-search calls as RxJava functions for use in Flowable chains, and orders
 * POIs by distance.
 */
package com.soltafen.user.fragments

import com.amap.api.services.core.PoiItem
import com.amap.api.services.district.DistrictResult
import com.amap.api.services.district.DistrictSearch
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.reactivex.Flowable
import io.reactivex.functions.Function

/** Runs the (blocking) district search; used on an io thread. */
object DistrictFunction : Function<DistrictSearch, Flowable<DistrictResult>> {
    /**
     * The search runs inside apply, and Flowable.just only wraps the finished result, so the
     * thread calling apply blocks.
     */
    override fun apply(search: DistrictSearch): Flowable<DistrictResult> = Flowable.just(search.searchDistrict())
}

/** Runs the (blocking) POI search, which was built with the query; used on an io thread. */
class PoiSearchFunction(private val poiSearch: PoiSearch) : Function<PoiSearch.Query, Flowable<PoiResult>> {
    /**
     * The query argument is not read. The search uses the query the PoiSearch was built with.
     */
    override fun apply(query: PoiSearch.Query): Flowable<PoiResult> = Flowable.just(poiSearch.searchPOI())
}

/** Nearest POI first. */
class PoiComparator : Comparator<PoiItem> {
    /**
     * Sorts by ascending distance: POIs at 120 and 45 sort as 45, then 120.
     */
    override fun compare(a: PoiItem, b: PoiItem) = a.distance.compareTo(b.distance)
}
