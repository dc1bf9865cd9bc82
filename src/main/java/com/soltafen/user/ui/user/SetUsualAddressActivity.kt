/*
 * Lets the user search for a home or company address within one city and save the chosen one as a
 * usual address. Typing in et_content, debounced by 500 ms, or pressing the keyboard's search key
 * calls search(), which clears the list and starts a city-limited tip lookup. Its results go into
 * mResults, a list shared with the adapter. Tapping a row posts that choice to updateAddress, and
 * AddressUpdateSubscriber returns it to the caller. The city and cityId fields come from the
 * launching intent or from the city picker, and both search and save read them.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.soltafen.user.ui.express_car.adapters.SearchStartAddressAdapter
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_select_address.*
import java.util.concurrent.TimeUnit
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.addTo

class SetUsualAddressActivity : TitleActivity(),
    SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Holds the current tip lookup so the next search can dispose it.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    private val userId: String? by lazy {
        UserIdProvider.readUserId()
    }
    /**
     * The adapter keeps this same instance, so the list is only changed in place, each time
     * followed by notifyDataSetChanged.
     */
    private val mResults = java.util.ArrayList<SearchResult>()
    private val mAdapter: SearchStartAddressAdapter by lazy {
        SearchStartAddressAdapter(mResults)
    }
    /**
     * internal so that AddressUpdateSubscriber can copy city and cityId into the returned Address.
     */
    internal var cityId: String = ""
    internal var city: String = ""

    private val type: Int by lazy {
        intent.getIntExtra("type", 0)/*1:公司 其他：家 */
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        setTitle("常用地址设置")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        if (type == 1) {
            et_content.hint = "输入公司的地址"
        } else {
            et_content.hint = "输入家的地址"
        }

        if (intent.hasExtra("cid")) {
            cityId = intent.getStringExtra("cid") ?: ""
        }
        // An empty or absent cname falls back to the application's current city, but cityId gets
        // no such fallback and may stay empty.
        if (intent.hasExtra("cname")) {
            city = intent.getStringExtra("cname") ?: ""
            if (city.isEmpty()) {
                city = CApplication.currentCity()
            }
        } else {
            city = CApplication.currentCity()
        }
        tv_city.text = city
        tv_city.setOnClickListener {
            val cityPicker = CityPickerDialog()
            // A null selection empties both city and cityId, so the next search() shows the
            // choose-city toast instead of querying.
            cityPicker.setCallback { position, data ->
                city = data?.city ?: ""
                cityId = data?.id ?: ""
                tv_city.text = city
            }
            cityPicker.show(supportFragmentManager, "socd")
        }

        tv_right.setOnClickListener {
            onBackPressed()
        }
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else {
                false
            }
        }
        // skipInitialValue avoids a search for the text already present at subscription time.
        val disposable = et_content.afterTextChangeEvents()
            .skipInitialValue()
            .debounce(500, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe {
                search()
            }
        disposable.addTo(this)
        mAdapter.setOnItemClickListener { view, position ->
            val result = mResults[position]
            setUsualAddress(result)
        }
    }

    private fun search() {
        if (city.isEmpty()) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show()
            return
        }
        val keyword = et_content.text.toString()
        // This returns before the clear, so deleting all the text leaves the previous results on
        // screen.
        if (keyword.isEmpty()) {
            return
        }
        mResults.clear()
        mAdapter.notifyDataSetChanged()
        searchPoi(keyword)
    }

    private fun searchPoi(keyword: String) {
        // Disposing the older subscriber stops a slow earlier lookup from appending its tips after
        // this search has already cleared the list.
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {

            override fun onNext(t: List<Tip>?) {
                t?.apply {
                    filter {
                        val poi = it.getPoint()
                        // A tip with no point is dropped, and so is one whose point is (0.0,
                        // 30.5), because either coordinate being exactly zero excludes it.
                        return@filter poi != null && poi.latitude != 0.0 && poi.longitude != 0.0
                    }.map {
                        // The tip's adcode becomes cityCode, which setUsualAddress sends and
                        // AddressUpdateSubscriber copies into the returned Address.
                        SearchResult(it.poiID).apply {
                            type = 0
                            tip = it
                            cityCode = it.adcode
                        }
                    }.let {
                        mResults.addAll(it)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }

            // Errors are swallowed, including TipsFetcher's no-data error, so a failed lookup just
            // leaves the list that search() already emptied.
            override fun onError(t: Throwable?) {
            }

            override fun onComplete() {
            }
        }
        val query = InputtipsQuery(keyword, city)
        query.setCityLimit(true)//限制搜索城市
        // ioScheduler is applied before TipsFetcher makes its blocking request, and mainScheduler
        // is applied before the subscriber updates the adapter.
        Inputtips(this, query)
            .let { Flowable.just(it) }
            .ioScheduler()
            .flatMap(TipsFetcher)
            .mainScheduler()
            .subscribe(searchDisposable)
    }

    private fun setUsualAddress(result: SearchResult) {
        showDialog(canCancel = false)
        val tip = result.tip
        // A missing tip or point would send 0.0 here, but rows only come from searchPoi, which
        // already dropped tips without usable points.
        val lat = tip?.point?.latitude ?: 0.0
        val lon = tip?.point?.longitude ?: 0.0
        val address = tip?.name ?: ""
        val tagName = if (type == 1) "公司" else "家"
        val params = mutableMapOf<String, String?>().apply {
            put("address", address)
            put("lat", lat.toString())
            put("lon", lon.toString())
            put("tagName", tagName)
            put("userId", userId)
            put("cityId", cityId)
            put("cityName", city)
            put("cityCode", result.cityCode.toString())
            // The id is added only when the intent carries a non-empty one, so a launch without it
            // sends no id field at all.
            if (intent.hasExtra("id") && (intent.getStringExtra("id") ?: "").isNotEmpty()) {
                put("id", intent.getStringExtra("id"))
            }
        }
        // The result, coordinates and tag are handed to the subscriber so it can build the
        // returned Address without parsing the response.
        ApiEndpoints.apiService.post("userUsualAddress/updateAddress", params.toRequestBody())
            .mainScheduler()
            .subscribe(AddressUpdateSubscriber(true, this, this, this, result, lat, lon, tagName))
    }

    /**
     * Pull-to-refresh has nothing to reload here, so it only stops the refresh indicator.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {

    }

}
