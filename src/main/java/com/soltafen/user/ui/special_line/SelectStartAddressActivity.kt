/*
 * Lets the user pick a departure point and returns it to the caller as an activity result. Each
 * search first asks the backend for recommended points for the chosen city and stored location.
 * DepCityPointSubscriber then refills mResults with those points and calls searchPoi, which
 * appends map input tips for the typed text under a second title. The search is triggered by
 * debounced typing (500 ms), the keyboard search action, or a city picked in the dialog. Tapping a
 * non-title row packs its coordinates, address and city into the result intent and finishes.
 */
package com.soltafen.user.ui.special_line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.jakewharton.rxbinding2.widget.RxTextView
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.ui.special_line.adapters.SearchEndAddressAdapter
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.sl_activity_select_address.*
import org.jetbrains.anko.support.v4.withArguments

/**
 * 搜索上车起始点
 */
class SelectStartAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Shared with DepCityPointSubscriber and searchPoi. Rows with type 1 are titles, and other
     * rows carry either a backend point or a map tip.
     */
    internal val mResults = ArrayList<SearchResult>()
    internal val mAdapter by lazy { SearchEndAddressAdapter(mResults) }
    /**
     * Kept so that a new tip search can dispose of the previous one before its late results are
     * appended.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null
    private var cityId = ""
    /**
     * Shown text until an extra or the picker replaces it. It is also passed as the city of the
     * tip query.
     */
    private var city = "请选择"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sl_activity_select_address)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)
        if (intent.hasExtra("cid")) {
            cityId = intent.getStringExtra("cid") ?: ""
        }
        if (intent.hasExtra("cname")) {
            city = intent.getStringExtra("cname") ?: ""
        }
        tv_city.text = city
        tv_city.setOnClickListener {
            val dialog = CityPickerDialog().withArguments("moduleId" to "1");
            // Picking a city reruns the whole search with the current input text.
            dialog.setCallback { d, city ->
                this.city = city?.city ?: ""
                cityId = city?.id ?: ""
                tv_city.text = this.city
                search()
            }
            dialog.show(supportFragmentManager, "socd")
        }
        tv_right.setOnClickListener { onBackPressed() }
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }
        //订阅输入流
        RxTextView.afterTextChangeEvents(et_content).skipInitialValue()
            .debounce(500, TimeUnit.MILLISECONDS)
            .applySchedulers()
            .subscribe { search() }
            .addTo(this)
        // Taps on title rows do nothing. A backend point sets isDepPoint to "1", while a tip keeps
        // "0". Missing coordinates or names fall back to 0.0 and an empty string.
        mAdapter.setOnItemClickListener { _, position ->
            val item = mResults[position];
            if (item.type == 1) {//title

            } else {
                val poi = item.point
                val tip = item.tip
                var isDepPoint = "0"
                var lat = 0.0
                var lng = 0.0
                var startAddress = ""
                if (poi != null) {
                    isDepPoint = "1"
                    lat = poi.lat ?: 0.0
                    lng = poi.lon ?: 0.0
                    startAddress = poi.pointName ?: ""
                } else if (tip != null) {
                    lat = tip.point?.latitude ?: 0.0
                    lng = tip.point?.longitude ?: 0.0
                    startAddress = tip.name ?: ""
                }
                val data = Intent();
                data.putExtra("lat", lat);
                data.putExtra("lng", lng);
                data.putExtra("isDepPoint", isDepPoint);
                data.putExtra("address", startAddress);
                data.putExtra("city", city);
                data.putExtra("cityId", cityId);
                // The caller reads lat, lng, isDepPoint, address, city and cityId from this
                // intent.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
        // The first load has an empty keyword, so it shows only the recommended points and starts
        // no tip search.
        getData()
    }

    /**
     * Only cityId and the stored location are posted. The keyword is not sent but handed to the
     * subscriber, which runs the tip search after the reply.
     */
    private fun getData(keyword: String = "") {
        showDialog()
        ApiEndpoints.apiService.post(
            "sb/userOrder/getDepCityPointList",
            mapOf("cityId" to cityId, "lat" to CApplication.lat.toString(), "lon" to CApplication.lng.toString())
        )
            .applySchedulers()
            .subscribe(DepCityPointSubscriber(true, this, this, this, keyword))
    }

    /**
     * The text is trimmed, so input made only of spaces counts as empty and skips the tip search.
     */
    private fun search() {
        getData(et_content.text.toString().trim())
    }

    /**
     * Called by DepCityPointSubscriber after it has refilled mResults. This method appends to the
     * list and never clears it.
     */
    internal fun searchPoi(keyword: String) {
        searchDisposable?.run { if (!isDisposed) dispose() }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onComplete() {
            }

            override fun onError(t: Throwable?) {
                errorToast(t?.message ?: "请求失败")
            }

            override fun onNext(t: List<Tip>?) {
                log(t)
                // The title is added even when the tip list is null or every tip is filtered out.
                addTitle()
                // Tips with no point, or with a latitude or longitude of exactly 0.0, are dropped,
                // so every tip row can supply coordinates to the result intent.
                t?.filter { (it.point?.latitude ?: 0.0) != 0.0 && (it.point?.longitude ?: 0.0) != 0.0 }?.forEach {
                    SearchResult(it.poiID).apply {
                        type = 0
                        tip = it
                    }.apply {
                        mResults.add(this)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }
        }
        val input = InputtipsQuery(keyword, city)
        // Limits the returned tips to the city named in the query.
        input.cityLimit = true
        // The blocking request runs inside InputtipsFunction during flatMap, which comes after
        // ioScheduler.
        Flowable.just(Inputtips(this, input))
            .ioScheduler()
            .flatMap(InputtipsFunction)
            .applySchedulers()
            .subscribe(searchDisposable)
        // Also registered through addTo, in the same way as the text-change subscription.
        searchDisposable?.addTo(this)
    }

    /**
     * The layout never reloads here and only clears its refresh indicator.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onLoadMore() {
    }

    /**
     * Only called when the backend returned at least one point, so this title always comes before
     * those rows.
     */
    internal fun addRecommendPointsTitle() { //推荐上车点标题
        SearchResult().apply {
            type = 1
            content = "推荐上车点"
            typeIcon = R.mipmap.good_brown
            mResults.add(this)
        }
    }

    /**
     * This second title separates the map tips from the recommended points added before them.
     */
    private fun addTitle() {
        SearchResult().apply {
            type = 1
            content = "选择上车位置"
            typeIcon = R.mipmap.position_triangle
            mResults.add(this)
        }
    }
}
