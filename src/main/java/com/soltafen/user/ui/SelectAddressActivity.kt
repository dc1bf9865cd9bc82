/*
 * Lets the user pick a pickup or destination address and hands it back to the caller through
 * setResult, with the extras name, latLng, cityId, city and code. The list shows one of two
 * things. With an empty search box it shows the saved history for the current city, under a header
 * of home and company addresses and above a clear-history footer. Otherwise it shows AMap input
 * tips for the typed keyword, and search() chooses between the two. History is stored in MMKV as
 * Gson JSON, kept separately for destination and start mode, while home and company addresses are
 * loaded from the server only when a userId is stored.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.models.Address
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.ResponseSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.soltafen.user.ui.express_car.adapters.SearchStartAddressAdapter
import com.soltafen.user.ui.user.LoginActivity
import com.soltafen.user.ui.user.SetUsualAddressActivity
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_select_address.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class SelectAddressActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Rows the adapter draws: either history entries of the current city or tips of the latest
     * query, never both, because search() clears it before filling.
     */
    private val mResults = ArrayList<SearchResult>()
    /**
     * Full history of the current mode across all cities; it is only cut to ten entries when
     * written to MMKV.
     */
    private val mHistoryResults = ArrayList<SearchResult>()
    private val mAdapter by lazy { SearchStartAddressAdapter(mResults) }
    /**
     * 1 selects destination mode, which uses the historyEnd key; any other value uses
     * historyStart. Only 0 gets the pickup hint.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    /**
     * Inflated against the RecyclerView without attaching, so its layout params fit the list;
     * removed while a keyword is shown and added back when the box is empty.
     */
    private val headerView: View by lazy {
        layoutInflater.inflate(R.layout.header_commonly_used_address, mSwipeRefreshLayout.mRecyclerView, false)
    }

    private val footerView: View by lazy {
        layoutInflater.inflate(R.layout.footer_clear_history_address, mSwipeRefreshLayout.mRecyclerView, false)
    }

    /**
     * Seeded from the endCity and endCityId extras and replaced by the city picker; it filters
     * history and limits tip queries.
     */
    private var city: String = ""
    private var cityId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        setTitle("")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mAdapter.addHeaderView(headerView)
        mAdapter.addFooterView(footerView)
        mSwipeRefreshLayout.setAdapter(mAdapter)
        if (intent.hasExtra("endCity")) {
            city = intent.getStringExtra("endCity") ?: ""
        }
        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId") ?: ""
        }
        tv_city.text = city
        if (type == 0) {
            et_content.hint = "您从哪儿上车"
        } else {
            et_content.hint = getString(R.string.where_to_go)
        }

        // Choosing a city reruns search(), so the list shows either that city's history or tips
        // limited to it; a null item changes nothing.
        tv_city.setOnClickListener {
            val dialog = CityPickerDialog()
            dialog.show(supportFragmentManager, "socd")
            dialog.setCallback { _, item ->
                if (item != null) {
                    tv_city.text = item.city
                    city = item.city ?: ""
                    cityId = item.id ?: ""
                    search()
                }
            }
        }
        mLeftIcon.setOnClickListener { onBackPressed() }

        // Only the IME search action is consumed; returning false lets other editor actions keep
        // their default handling.
        et_content.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(et_content)
                search()
                true
            } else {
                false
            }
        }

        // Home row: with no saved address, a logged-out user is sent to login and a logged-in one
        // to SetUsualAddressActivity with request code 0. A saved address is returned straight
        // away.
        headerView.findViewById<RelativeLayout>(R.id.rl_home).setOnClickListener {
            if (homeAddress == null) {
                val userId = MMKV.defaultMMKV().decodeString("userId")
                if (userId.isNullOrEmpty()) {
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult<SetUsualAddressActivity>(0, "type" to 0, "cname" to city, "cid" to cityId)
            } else {
                val intent = Intent()
                intent.putExtra("name", homeAddress?.address)
                // A missing coordinate falls back to 0.0, so an address without lat but with lon
                // 116.4 returns LatLng(0.0, 116.4).
                intent.putExtra("latLng", LatLng(homeAddress?.lat ?: 0.0, homeAddress?.lon ?: 0.0))
                intent.putExtra("cityId", homeAddress?.cityId)
                intent.putExtra("city", homeAddress?.city)
                intent.putExtra("code", homeAddress?.cityCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        headerView.findViewById<RelativeLayout>(R.id.rl_company).setOnClickListener {
            if (comAddress == null) {
                val userId = MMKV.defaultMMKV().decodeString("userId")
                if (userId.isNullOrEmpty()) {
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult<SetUsualAddressActivity>(1, "type" to 1, "cname" to city, "cid" to cityId)
            } else {
                val intent = Intent()
                intent.putExtra("name", comAddress?.address)
                intent.putExtra("latLng", LatLng(comAddress?.lat ?: 0.0, comAddress?.lon ?: 0.0))
                intent.putExtra("cityId", comAddress?.cityId)
                intent.putExtra("city", comAddress?.city)
                intent.putExtra("code", comAddress?.cityCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // The guard ignores positions outside mResults, such as clicks that do not map to a row.
        mAdapter.setOnItemClickListener { itemView, position ->
            if (mResults.isNotEmpty() && position <= mResults.size - 1) {
                val item = mResults[position]
                // Saving first moves this entry to the top of the stored history, even when it was
                // picked from the history itself.
                saveHistory(item)
                val intent = Intent()
                val address = item.tip?.name ?: ""
                val lat = item.tip?.point?.latitude ?: 0.0
                val lon = item.tip?.point?.longitude ?: 0.0
                val latLng = LatLng(lat, lon)
                intent.putExtra("name", address)
                intent.putExtra("latLng", latLng)
                // Search rows carry the screen's current city and id, not values from the tip;
                // code comes from the tip's adcode set in searchPoi, or from a stored entry.
                intent.putExtra("cityId", cityId)
                intent.putExtra("city", city)
                intent.putExtra("code", item.cityCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        footerView.setOnClickListener {
            var dialog = ConfirmDialogFragment()
            dialog.withArguments("msg" to "确定清空历史记录吗？")
            // Only which == 1 clears the history; any other answer leaves it.
            dialog.setCallback { which, _ ->
                if (which == 1) {
                    clearHistory()
                }
            }
            dialog.show(supportFragmentManager, "")
        }

        // Search again once typing has paused for half a second
        var disposable = et_content.afterTextChangeEvents()
            .skipInitialValue()
            .debounce(500, TimeUnit.MILLISECONDS).applySchedulers().subscribe {
            // Each debounced text change closes the keyboard and searches again; skipInitialValue
            // keeps the existing text from firing a search at subscription.
            hideKeyboard(et_content)
            search()
        }
        disposable.addTo(this)
        // Both loads run at start. The usual addresses arrive later from the network, while the
        // history is read at once from MMKV.
        getUsualAddress()
        getHistoryAddress()
    }

    private fun goLogin() {
        // Request code 12 makes onActivityResult reload the usual addresses after a successful
        // login.
        startActivityForResult<LoginActivity>(12)
    }

    private var homeAddress: Address? = null
    private var comAddress: Address? = null

    /**
     * Without a stored userId no request is sent, and the header keeps its default text. Type 0
     * fills home, type 1 fills company, and a later entry of the same type overwrites an earlier
     * one.
     */
    private fun getUsualAddress() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        var flowable = ApiEndpoints.apiService.post("userUsualAddress/list", mapOf("userId" to userId).toRequestBody())
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<ArrayList<Address>>(true, this, this) {
            override fun onSuccess(data: ArrayList<Address>?) {
                data?.forEach {
                    if (it.type == 0) {
                        homeAddress = it
                        headerView.findViewById<TextView>(R.id.tv_home_address).text = it.address
                    } else if (it.type == 1) {
                        comAddress = it
                        headerView.findViewById<TextView>(R.id.tv_company_address).text = it.address
                    }
                }
            }
        })
    }

    /**
     * Rebuilds both lists from MMKV. An empty stored value skips parsing, so a cleared history
     * shows no rows and hides the footer.
     */
    private fun getHistoryAddress() {
        mResults.clear()
        mHistoryResults.clear()
        var historyJson = if (type == 1) {
            MMKV.defaultMMKV().decodeString("historyEnd", "")
        } else {
            MMKV.defaultMMKV().decodeString("historyStart", "")
        }
        if (historyJson.isNotEmpty()) {
            val list = Gson().fromJson<ArrayList<SearchResult>>(historyJson, object : TypeToken<ArrayList<SearchResult>>() {}.type)
            list?.let {
                mHistoryResults.addAll(it)
            }
        }
        this.log(historyJson)
        // Only show history entries of the currently selected city
        val cityHistory = mHistoryResults.filter { it.city == city }
        // Entries are matched by exact city name, so changing the city shows a different slice of
        // the same stored list.
        if (cityHistory.isNotEmpty()) {
            mResults.addAll(cityHistory)
        }
        mAdapter.notifyDataSetChanged()
        if (mResults.isNotEmpty()) {
            footerView.visible()
        } else {
            footerView.gone()
        }
    }

    /**
     * Entries count as the same place when latitude and longitude are equal, and tipless entries
     * are never matched. The new entry goes first and only the first ten are written, so an
     * eleventh pick drops the oldest.
     */
    private fun saveHistory(result: SearchResult) {
        // Drop an older entry at the same position so it moves to the top
        var index = -1
        // If several entries match, index ends on the last one, and only that one is removed.
        mHistoryResults.forEachIndexed { i, searchResult ->
            if (searchResult.tip != null) {
                if (searchResult.tip?.point?.latitude == result.tip?.point?.latitude
                    && searchResult.tip?.point?.longitude == result.tip?.point?.longitude
                ) {
                    index = i
                }
            }
        }
        if (index != -1) {
            mHistoryResults.removeAt(index)
        }
        mHistoryResults.add(0, result)
        val list = ArrayList<SearchResult>()
        if (mHistoryResults.size > 10) {
            list.addAll(mHistoryResults.subList(0, 10))
        } else {
            list.addAll(mHistoryResults)
        }
        val historyJson = Gson().toJson(list)
        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", historyJson)
        } else {
            MMKV.defaultMMKV().encode("historyStart", historyJson)
        }
    }

    private fun clearHistory() {
        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", "")
        } else {
            MMKV.defaultMMKV().encode("historyStart", "")
        }
        getHistoryAddress()
    }

    private fun getData(keyword: String) {
        searchPoi(keyword)
    }

    /**
     * The text box decides the mode. When it is empty, the pending tip query is cancelled and the
     * header and history come back. When it is not, the header goes and the list waits for tips.
     */
    private fun search() {
        var etContent = et_content.text.toString()
        if (etContent.isEmpty()) {
            // A tips query of the previous keyword would append its rows to the history list.
            searchDisposable?.dispose()
            mAdapter.addHeaderView(headerView)
            mResults.clear()
            getHistoryAddress()
        } else {
            mAdapter.removeHeaderView(headerView)
            mResults.clear()
            getData(etContent)
        }
    }

    /**
     * Kept so that a newer query or an emptied box can cancel the older one before its tips reach
     * mResults.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null

    /**
     * Cancels any running query, then asks AMap Inputtips for tips limited to the current city.
     * The blocking requestInputtips call runs inside flatMap after ioScheduler, and its list
     * arrives in onNext.
     */
    private fun searchPoi(keyWord: String) {
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {

            override fun onComplete() {

            }

            // Tips are appended, not swapped in, because search() has already cleared mResults. A
            // null list only refreshes the view.
            override fun onNext(list: List<Tip>?) {
                if (list != null) {
                    // Skip tips without a usable location
                    val locatedTips = list.filter {
                        (it.point != null && it.point.latitude != 0.toDouble() && it.point.longitude != 0.toDouble())
                    }

                    // Each located tip becomes a SearchResult stamped with the current city, which
                    // lets saveHistory and getHistoryAddress file it under that city.
                    locatedTips.forEach {
                        var searchResult = SearchResult(it.poiID)
                        searchResult.type = 0
                        searchResult.tip = it
                        searchResult.city = city
                        searchResult.cityCode = it.adcode
                        mResults.add(searchResult)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }

            // The list is refreshed so the cleared rows disappear, and a toast shows the error
            // message or a fixed fallback text.
            override fun onError(t: Throwable?) {
                mAdapter.notifyDataSetChanged()
                errorToast(t?.message ?: "请求失败")
            }
        }
        var query = InputtipsQuery(keyWord, city)
        query.cityLimit = true
        var flowable = Flowable.just(Inputtips(this, query)).ioScheduler()
            .flatMap { Flowable.just(it.requestInputtips()) }
        flowable.applySchedulers()
            .subscribe(searchDisposable)
        searchDisposable?.addTo(this)
    }

    /**
     * Request codes 0 and 1 return the saved Address in the data extra and update the header row.
     * Code 12 is a finished login, so the usual addresses are fetched again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                homeAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_home_address).text = homeAddress?.address
            } else if (requestCode == 1 && data != null) {
                comAddress = data.getSerializableExtra("data") as Address
                headerView.findViewById<TextView>(R.id.tv_company_address).text = comAddress?.address
            } else if (requestCode == 12) {
                getUsualAddress()
            }
        }
    }

    /**
     * Pull to refresh only stops the spinner; it loads nothing.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
