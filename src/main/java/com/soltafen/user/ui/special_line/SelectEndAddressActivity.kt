/*
 * Lets the user pick a trip destination and hands it back to the caller as an activity result.
 * When the search box is empty, the list shows a three-column header of hot destination points for
 * the chosen city, followed by that city's saved history. Once the user types, the list shows the
 * server's recommended drop-off points, followed by AMap input tips for the keyword. Picking a hot
 * point returns at once. Picking a list row first asks the server for the service line between
 * start and destination, then stores tip-based picks in MMKV history and finishes. The loaders
 * rebuild the shared mResults and hotAddresses lists in place and then notify the adapters.
 */
package com.soltafen.user.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.jakewharton.rxbinding2.widget.RxTextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.CityPoint
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.ResponseSubscriber
import com.soltafen.user.ui.special_line.adapters.HotAddressAdapter
import com.soltafen.user.ui.special_line.adapters.SearchEndAddressAdapter
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.sl_activity_select_address.*
import kotlinx.android.synthetic.main.sl_header_hot_address.view.*
import org.jetbrains.anko.support.v4.withArguments
import java.util.concurrent.TimeUnit

class SelectEndAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Holds the AMap tips subscription that is running now. A newer keyword or an emptied box
     * disposes it first, so its rows are not appended to a list that has already been rebuilt.
     */
    private var searchDisposable: DisposableSubscriber<List<com.amap.api.services.help.Tip>>? = null
    /**
     * Holds the hot-destination request that is still pending, so that starting a new one can
     * cancel it.
     */
    private var hotDisposable: DisposableSubscriber<*>? = null

    /**
     * Rows shown by mAdapter, mixing title rows (type 1) with pickable rows (type 0). The click
     * listener indexes it directly with the position it receives.
     */
    private val mResults = ArrayList<SearchResult>()
    /**
     * Holds the whole stored history for every city, newest first, as read from MMKV. Only the
     * slice matching cityName is copied into mResults.
     */
    private val mHistoryResults = ArrayList<SearchResult>()
    /**
     * Recommended drop-off points from the last keyword query. findNearestLineId also uses them as
     * candidates while text is entered.
     */
    private val mRecommend = ArrayList<CityPoint>()

    private val mAdapter by lazy { SearchEndAddressAdapter(mResults) }
    /**
     * Inflated without attaching to the list. searchByInput adds it back when the box is emptied
     * and removes it while a keyword is present.
     */
    private val headerView by lazy {
        layoutInflater.inflate(R.layout.sl_header_hot_address, mSwipeRefreshLayout.mRecyclerView, false)
    }
    private val hotAddressAdapter by lazy { HotAddressAdapter(hotAddresses) }
    /**
     * Declared after hotAddressAdapter, but the lazy delegate only reads it on first access in
     * onCreate, when it is already initialised.
     */
    private val hotAddresses = ArrayList<CityPoint>()

    /**
     * Destination city name, used as the Inputtips city and stamped on saved history. History
     * entries are therefore matched to a city by name, not by id.
     */
    private var cityName = "请选择"
    /**
     * Stays empty until an extra or the city picker sets it, and is sent as the destination city
     * in every server request.
     */
    private var cityId = ""
    /**
     * Start city id from the "sid" extra, or empty if absent. It is passed to the city picker and
     * to the service-line lookup.
     */
    private val startCityId by lazy { intent.getStringExtra("sid").orEmpty() }
    /**
     * A missing extra falls back to 0,0, and those coordinates are then sent to the server as the
     * departure point.
     */
    private val startLatLng by lazy { intent.getParcelableExtra<LatLng>("startLatLng") ?: LatLng(0.0, 0.0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_select_address)

        et_content.setHint(R.string.where_to_go)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))

        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)

        headerView.mRecyclerView.setLayoutManager(GridLayoutManager(this, 3))
        headerView.mRecyclerView.setHasFixedSize(true)
        headerView.mRecyclerView.setAdapter(hotAddressAdapter)
        mAdapter.addHeaderView(headerView)

        mSwipeRefreshLayout.setAdapter(mAdapter)

        // Each extra overrides its default only when present, so a missing "endCity" keeps the
        // placeholder name on tv_city.
        if (intent.hasExtra("endCity")) {
            cityName = intent.getStringExtra("endCity").orEmpty()
        }

        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId").orEmpty()
        }

        tv_city.text = cityName
        // Choosing a city updates the name and id and reruns the search. An empty box then reloads
        // hot places, while a keyword reloads recommendations and tips for the new city.
        tv_city.setOnClickListener {
            val dialog = CityPickerDialog()
            dialog.withArguments("sid" to startCityId)
            dialog.show(supportFragmentManager, "socd")
            dialog.setCallback {
                // A null city leaves the current name, id and list unchanged.
                _, city ->
                if (city != null) {
                    tv_city.text = city.city
                    cityName = city.city.orEmpty()
                    cityId = city.id.orEmpty()
                    searchByInput()
                }
            }
        }

        tv_right.setOnClickListener { v -> onBackPressed() }
        // The IME search action searches at once, alongside the debounced watcher below. Returning
        // true consumes the action.
        et_content.setOnEditorActionListener { _:TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchByInput()
                true
            } else {
                false
            }
        }

        // A hot point returns without a server lookup. Its own serviceLineId is used and
        // isDestPoint is "1". A missing lat or lon becomes 0.0.
        hotAddressAdapter.setOnItemClickListener { _, i ->
            val item = hotAddresses[i]
            val latlng = LatLng(item.lat?.toDouble() ?: 0.0, item.lon?.toDouble() ?: 0.0)
            val data = Intent()
            data.putExtra("name", item.pointName)
            data.putExtra("isDestPoint", "1")
            data.putExtra("latLng", latlng)
            data.putExtra("lineId", item.serviceLineId)
            data.putExtra("cityId", cityId)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        mAdapter.setOnItemClickListener {
            _, i ->
            val result = mResults[i]
            // type 1 entries are section titles
            if (result.type != 1) {
                // A row with neither a tip nor a point keeps 0,0 and still goes to the
                // service-line lookup.
                var lat = 0.0
                var lng = 0.0
                if (result.tip != null) {
                    lat = result.tip?.point?.latitude ?: 0.0
                    lng = result.tip?.point?.longitude ?: 0.0
                } else if (result.point != null) {
                    lat = result.point?.lat ?: 0.0
                    lng = result.point?.lon ?: 0.0
                }

                // The callback runs only from onSuccess, so a failed lookup leaves the activity
                // open without a result.
                requestServiceLineIdFor(lat, lng) { lineId ->
                    result.city = cityName
                    // Only tip rows are written to history. Recommended points come from the
                    // server on every query and are not stored.
                    if (result.point == null) {
                        saveHistory(result)
                    }
                    var name = ""
                    // "1" marks a point known to the server and "0" a free location taken from an
                    // input tip.
                    var isDestPoint = "0"
                    var latlng = LatLng(lat, lng)
                    if (result.tip != null) {
                        name = result.tip?.name.orEmpty()
                        isDestPoint = "0"
                    } else if (result.point != null) {
                        name = result.point?.pointName.orEmpty()
                        isDestPoint = "1"
                    }

                    val data = Intent()
                    data.putExtra("name", name)
                    data.putExtra("isDestPoint", isDestPoint)
                    data.putExtra("latLng", latlng)
                    data.putExtra("lineId", lineId)
                    data.putExtra("cityId", cityId)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }

            }
        }

        // skipInitialValue keeps this from firing on creation, when loadHotPlaces handles the
        // first load. Typing "abc" quickly triggers one search, 500 ms after the last keystroke.
        RxTextView.afterTextChangeEvents(et_content).skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe { searchByInput() }
                .addTo(this)

        // The loading dialog is shown for the first hot-place request started on the next line.
        showDialog()
        loadHotPlaces()

    }

    private fun loadHotPlaces() {
        // An answer for the city shown before would arrive over this one's.
        hotDisposable?.dispose()
        // On success, the hot list is replaced as a whole (emptied when data is null) and only
        // then is history rebuilt. History therefore appears only after this request succeeds.
        hotDisposable = ApiEndpoints.apiService
                .post("sb/userOrder/hotDestAddress", mapOf("destCityId" to cityId))
                .applySchedulers()
                .subscribeWith(object : ResponseSubscriber<ArrayList<CityPoint>>(true, this@SelectEndAddressActivity, this@SelectEndAddressActivity) {
                    override fun onSuccess(data: ArrayList<CityPoint>?) {
                        hotAddresses.clear()
                        if (data != null) {
                            hotAddresses.addAll(data)
                        }
                        hotAddressAdapter.notifyDataSetChanged()
                        loadHistoryAddresses()
                    }
                })
    }

    private fun loadHistoryAddresses() {
        // Clearing the first tip drops the one remembered from an earlier keyword search.
        mResults.clear()
        mAdapter.setFirstTip(null)

        val title = SearchResult()
        title.type = 1
        title.content = "历史目的地"
        title.typeIcon = com.velrero.user.R.mipmap.time_story
        mResults.add(title)

        mHistoryResults.clear()
        val mmkv = MMKV.defaultMMKV()
        // The empty default means nothing has been stored yet, and the check below skips parsing
        // in that case.
        val json: String = mmkv.decodeString("history", "")
        var historyList: ArrayList<SearchResult>? = null
        if (json.isNotEmpty()) {
            historyList = Gson().fromJson(json, object : TypeToken<ArrayList<SearchResult>>() {}.type)
        }
        if (historyList != null) {
            mHistoryResults.addAll(historyList)
        }

        // only the history entries of the selected city are shown
        val filtered = mHistoryResults.filter { it.city == cityName }
        // If no entry matches the city, the history title row is shown alone.
        if (!filtered.isNullOrEmpty()) {
            mResults.addAll(filtered)
        }

        mAdapter.notifyDataSetChanged()
    }

    /**
     * Keeps history deduplicated by coordinates and newest first. Only the first 10 entries are
     * stored. For example, with 10 stored entries and a new non-matching pick, memory holds 11 but
     * only the newest 10 are written.
     */
    private fun saveHistory(result: SearchResult) {
        // the last entry at the same position is replaced by the new one
        var indexToRemove = -1
        for (i in 0 until mHistoryResults.size) {
            if (mHistoryResults[i].point != null && mHistoryResults[i].point?.lat == result.point?.lat && mHistoryResults[i].point?.lon == result.point?.lon) {
                indexToRemove = i
                // Once a point entry matches, the tip comparison is skipped for that index.
                continue
            }

            if (mHistoryResults[i].tip != null && mHistoryResults[i].tip?.point?.latitude == result.tip?.point?.latitude && mHistoryResults[i].tip?.point?.longitude == result.tip?.point?.longitude) {
                indexToRemove = i
            }
        }
        if (indexToRemove != -1) {
            mHistoryResults.removeAt(indexToRemove)
        }
        // Inserting at index 0 makes the new pick the first history row after the title.
        mHistoryResults.add(0, result)

        val mmkv = MMKV.defaultMMKV()
        val json: String?
        val list = ArrayList<SearchResult>()
        // For example, 12 entries give subList(0, 10), which writes the 10 newest and drops the 2
        // oldest from storage.
        if (mHistoryResults.size > 10) {
            list.addAll(mHistoryResults.subList(0, 10))
        } else {
            list.addAll(mHistoryResults)
        }

        json = Gson().toJson(list)
        mmkv.encode("history", json)
    }

    /**
     * On success, mResults is rebuilt as a recommend title plus one row per point, and only then
     * is the tips search started. The tips section therefore appears below the recommendations,
     * and only after they load.
     */
    private fun loadDestCityPoints(keyword: String) {
        // The keyword is not part of this request. Only the city id and the start coordinates are
        // sent, and the keyword reaches only searchPoi.
        ApiEndpoints.apiService
                .post("sb/userOrder/getDestCityPointList", mapOf("cityId" to cityId, "lat" to startLatLng.latitude.toString(), "lon" to startLatLng.longitude.toString(), "destLat" to startLatLng.latitude.toString(), "destLon" to startLatLng.longitude.toString()))
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<ArrayList<CityPoint>>(true, this@SelectEndAddressActivity, this@SelectEndAddressActivity) {
                    override fun onSuccess(data: ArrayList<CityPoint>?) {
                        mRecommend.clear()
                        if (data != null) {
                            mRecommend.addAll(data)
                        }
                        mResults.clear()

                        addRecommendTitle()

                        mResults.addAll(mRecommend.map {
                            SearchResult().apply {
                                type = 0
                                point = it
                            }
                        })

                        mAdapter.notifyDataSetChanged()
                        searchPoi(keyword)
                    }
                })
    }

    /**
     * Shows a dialog that cannot be cancelled while the service line between start and destination
     * is resolved. A response without "serviceLineId" passes an empty string to next.
     */
    private fun requestServiceLineIdFor(lat: Double, lng: Double, next: (id: String) -> Unit) {
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("sb/userOrder/getOrderServiceLineId", mapOf(
                "depCityId" to startCityId, "depLat" to startLatLng.latitude.toString(), "depLon" to startLatLng.longitude.toString(),
                "destCityId" to cityId, "destLat" to lat.toString(), "destLon" to lng.toString()
        )).applySchedulers().subscribe(object : ResponseSubscriber<JsonObject>(true, this@SelectEndAddressActivity, this@SelectEndAddressActivity) {
            override fun onSuccess(data: JsonObject?) {
                var lineId = ""
                if (data != null && data.has("serviceLineId")) {
                    lineId = data.get("serviceLineId").asString
                }
                next(lineId)
            }
        })
    }

    /**
     * Always called right after mResults.clear(), so this title becomes the first row.
     */
    private fun addRecommendTitle() {
        val title = SearchResult()
        title.type = 1
        title.content = "推荐下车点"
        title.typeIcon = com.velrero.user.R.mipmap.good_brown
        mResults.add(title)
    }

    private fun searchByInput() {
        val keyword = et_content.text.toString()

        if (keyword.isEmpty()) {
            // Puts the hot grid back above history when the box is emptied.
            mAdapter.addHeaderView(headerView)
            // A tips query of the previous keyword would append its rows to the history list.
            if (searchDisposable?.isDisposed == false) searchDisposable?.dispose()
            loadHotPlaces()
        } else {
            // Hides the hot grid while recommendation and tip rows are shown.
            mAdapter.removeHeaderView(headerView)
            loadDestCityPoints(keyword)
        }
    }

    private fun searchPoi(keyword: String) {
        if (searchDisposable?.isDisposed == false) searchDisposable?.dispose()

        // onNext appends a title and the tip rows after the recommended rows already in mResults.
        // It never clears the list.
        searchDisposable = object : DisposableSubscriber<List<com.amap.api.services.help.Tip>>() {
            override fun onNext(tips: List<com.amap.api.services.help.Tip>?) {
                this.log(tips)

                val title = SearchResult()
                title.type = 1
                title.content = "选择下车位置"
                title.typeIcon = com.velrero.user.R.mipmap.position_triangle
                mResults.add(title)

                if (tips != null && tips.isNotEmpty()) {
                    // Tips with a null point or a zero latitude or longitude are dropped. If none
                    // remain, only the title row is added.
                    val filtered = tips.filter { it.point != null && it.point.latitude != 0.0 && it.point.longitude != 0.0 }
                    if (filtered.isNotEmpty()) {
                        for (i in 0 until filtered.size) {
                            val tip = filtered[i]
                            // The first kept tip is handed to the adapter separately from its row.
                            if (i == 0) mAdapter.setFirstTip(tip)
                            val result = SearchResult(tip.poiID)
                            result.type = 0
                            result.tip = tip
                            mResults.add(result)
                        }
                    }
                }

                mAdapter.notifyDataSetChanged()
            }

            // A failed query leaves the recommended points without a tips section and says so.
            override fun onError(t: Throwable?) {
                errorToast(t?.message ?: "请求失败")
            }
            override fun onComplete() {}
        }
        // requestInputtips is a blocking network call, so it runs after ioScheduler. cityLimit
        // keeps the suggestions inside cityName. A thrown exception reaches onError.
        Flowable.just(Inputtips(this, InputtipsQuery(keyword, cityName).apply {
            this.cityLimit = true
        })).ioScheduler().flatMap { inputTips ->
            Flowable.just(inputTips.requestInputtips())
        }.applySchedulers()
                .subscribe(searchDisposable)
        // Ties the subscription to the activity so that it is disposed together with it.
        searchDisposable?.addTo(this)
    }

    // service line of the known point closest to the result
    private fun findNearestLineId(result: SearchResult): String {
        // Finds the service line of the candidate point closest in straight-line distance to the
        // result's coordinates. An empty candidate list returns "". For example, candidates 100 m
        // and 300 m away give the first one's serviceLineId.
        var lineId = ""

        val lat = if (result.tip != null) result.tip?.point?.latitude ?: 0.0
        else if (result.point != null) result.point?.lat ?: 0.0
        else 0.0

        val lng = if (result.tip != null) result.tip?.point?.longitude ?: 0.0
        else if (result.point != null) result.point?.lon ?: 0.0
        else 0.0
        val point = LatLng(lat, lng)

        var minDis = Float.MAX_VALUE

        val keyword = et_content.text.toString()

        // Whitespace-only text counts as empty here, so the hot points are used as candidates.
        val targetList = if (keyword.trim().isEmpty()) {
            hotAddresses
        } else {
            mRecommend
        }


        for (cp in targetList) {
            val to = LatLng(cp.lat?.toDouble() ?: 0.0, cp.lon?.toDouble() ?: 0.0)
            val dis = AMapUtils.calculateLineDistance(point, to)
            // The strict comparison keeps the earliest of several equally distant candidates.
            if (dis < minDis) {
                minDis = dis
                lineId = cp.serviceLineId.orEmpty()
            }
        }

        return lineId
    }


    /**
     * Pull-to-refresh only stops the spinner; nothing is reloaded.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {


    }

}
