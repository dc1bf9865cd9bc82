/*
 * Lets the user pick an address and hands it back to the caller as an OK result whose extras are
 * name, latLng, cityId, city and code. While the search box is empty, the list shows saved history
 * for the current city under a header holding the home and company addresses loaded from the
 * backend. Typing (debounced by 500 ms), the keyboard search action, or choosing a city runs an
 * AMap POI search limited to that city, and the results replace the header. Choosing a row, a
 * sub-POI or a saved usual address records it in recent history kept in MMKV under a key chosen by
 * type, then finishes. Setting a usual address and logging in go through startActivityForResult,
 * and onActivityResult updates the header afterwards.
 */
package com.soltafen.user.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.view.View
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
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.poisearch.SubPoiItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.manager.UserManager
import com.soltafen.user.models.Address
import com.soltafen.user.models.SearchResult
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.soltafen.user.ui.express_car.adapters.SearchStartAddressAdapter
import com.soltafen.user.ui.user.LoginActivity
import com.soltafen.user.ui.user.SetUsualAddressActivity
import com.soltafen.user.fragments.PoiSearchFunction
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.special_line.InputtipsFunction
import cn.kt.baselib.view.BaseView
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_select_address.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import java.util.concurrent.TimeUnit

class SelectAddressActivity : TitleActivity(),SwipeRefreshRecyclerLayout.OnRefreshListener ,
    SearchStartAddressAdapter.AddressClickListener {
    /**
     * Pull-to-refresh is limited to the top in onCreate, so this has nothing to load.
     */
    override fun onLoadMore() {
    }

    /**
     * Refreshing reloads nothing; it only stops the spinner the pull gesture started.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    /**
     * Null means no home address is known yet, so tapping the home row opens the editor instead of
     * returning a result; the company field works the same way.
     */
    private var homeAddress:Address? = null
    private var companyAddress:Address? = null
    /**
     * Kept so a new keyword can dispose the tips request still in flight before starting another.
     */
    private var searchDisposable:DisposableSubscriber<List<Tip>>? = null
    /**
     * Kept so a new keyword, or a cleared box, can cancel the POI search still in flight and keep
     * its rows from being appended to the list.
     */
    private var searchDis: DisposableSubscriber<PoiResult>? = null
    /**
     * Backs the adapter, so it holds either city-filtered history or POI results for the current
     * keyword; clicks index into it directly.
     */
    private val mResults = ArrayList<SearchResult>()
    private val currentResults = ArrayList<SearchResult>()
    /**
     * Every saved history entry for this screen's type across all cities; mResults shows only the
     * part matching city.
     */
    private val mHistoryResults = ArrayList<SearchResult>()
    private val mAdapter by lazy { SearchStartAddressAdapter(mResults) }
    /**
     * 1 selects the end-point history key, any other value the start-point key.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val headerView by lazy {
        layoutInflater.inflate(
            R.layout.header_commonly_used_address,
            mSwipeRefreshLayout.mRecyclerView,
            false
        )
    }
    private val footerView by lazy { layoutInflater.inflate(R.layout.footer_clear_history_address,mSwipeRefreshLayout.mRecyclerView,false) }
    /**
     * Starts from the caller's endCity and endCityId extras and is replaced by the city picker;
     * both values are copied into every result.
     */
    private var city = ""
    private var cityId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        setTitle("")

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mAdapter.addHeaderView(headerView)
        mAdapter.addFooterView(footerView)
        mAdapter.setAddressClickListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)
        // Missing or null extras leave city and cityId as empty strings.
        if (intent.hasExtra("endCity")) {
            city = intent.getStringExtra("endCity") ?: ""
        }
        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId") ?: ""
        }

        tv_city.text = city
        if (type==0){
            et_content.hint=""
        } else {
            et_content.hint=""
        }

        // Choosing a city rereads the box, so it either runs a new search scoped to that city or
        // reloads history for it.
        tv_city.setOnClickListener {
            val fragment = CityPickerDialog()
            fragment.show(supportFragmentManager, "")
            fragment.setCallback { data, city ->
                if (city != null) {
                    tv_city.text = city.city
                    this.city = city.city ?: ""
                    this.cityId = city.id ?: ""
                    search()
                }
            }
        }

        tv_left.setOnClickListener {
            onBackPressed()
        }

        // Only the IME search action is consumed; other actions return false and keep their
        // default handling.
        et_content.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else {
                false
            }
        }

        headerView.findViewById<RelativeLayout>(R.id.rl_home).setOnClickListener {
            if (homeAddress == null) {
                // A user counts as logged in when a non-empty userId is stored in MMKV, the same
                // test getUsualAddress uses.
                val isLogin = !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()
                if (!isLogin) {
                    goLogin()
                    return@setOnClickListener
                }
                // Request code 0 marks the home address, and onActivityResult stores the returned
                // Address into homeAddress.
                startActivityForResult<SetUsualAddressActivity>(0)
            }else {
                val intent = Intent()
                intent.putExtra("name",homeAddress?.address)
                // A missing coordinate becomes 0.0 instead of failing, so the caller still gets a
                // LatLng.
                val lat = homeAddress?.lat?:0.0
                val lon = homeAddress?.lon?:0.0
                intent.putExtra("latLng",LatLng(lat,lon))
                intent.putExtra("cityId",homeAddress?.cityId)
                intent.putExtra("city",homeAddress?.city)
                intent.putExtra("code",homeAddress?.cityCode)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        }
        // Mirrors the home row, but uses request code 1 and companyAddress.
        headerView.findViewById<RelativeLayout>(R.id.rl_company).setOnClickListener {
            if (companyAddress == null) {
                val isLogin = !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()
                if (!isLogin) {
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult<SetUsualAddressActivity>(1)

            } else {
                val intent = Intent()
                intent.putExtra("name",companyAddress?.address)
                val lat = companyAddress?.lat?:0.0
                val lon = companyAddress?.lon?:0.0
                intent.putExtra("latLng",LatLng(lat,lon))
                intent.putExtra("cityId",companyAddress?.cityId)
                intent.putExtra("city",companyAddress?.city)
                intent.putExtra("code",companyAddress?.cityCode)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        }

        // Returns the tapped POI with the screen's own cityId and city, not values taken from the
        // POI, and adds it to history first.
        mAdapter.setOnItemClickListener { view, position ->
            if (mResults.isNotEmpty()){
                // Positions past the last result row, such as the footer, are ignored.
                if (position > mResults.size - 1) return@setOnItemClickListener
                val item = mResults[position]
                saveHistory(item)
                val data = Intent()
                val name = item.poit?.title?:""
                val cityId = this.cityId
                val lat = item.poit?.latLonPoint?.latitude?:0.0
                val lon = item.poit?.latLonPoint?.longitude?:0.0

                val latLnt = LatLng(lat,lon)
                data.putExtra("name",name)
                data.putExtra("latLng",latLnt)
                data.putExtra("cityId",cityId)
                data.putExtra("city",city)
                data.putExtra("code",item.cityCode)
                setResult(Activity.RESULT_OK,data)
                finish()
            }
        }

        // Asks for confirmation first; only which == 1 from the dialog clears the history.
        footerView.setOnClickListener {
            val fragment = ConfirmDialogFragment()
            fragment.withArguments("msg" to "")
            fragment.setCallback { which, _ ->
                if (which==1){
                    clearHistory()
                }
            }
            fragment.show(supportFragmentManager,"")
        }

        // skipInitialValue stops the current text from searching at startup, and the 500 ms
        // debounce runs one search after typing pauses, not one per keystroke.
        val observable =
            et_content.afterTextChangeEvents().skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)

        val disposable = observable.applySchedulers().subscribe {
            search()
        }
        // Ties the subscription to the activity so it is released along with it.
        disposable.addTo(this)
        // Both loads start here: usual addresses fill the header asynchronously, and history fills
        // the list right away.
        getUsualAddress()
        getHistoryAddress()

    }

    /**
     * Handles a tap on a sub-POI shown under result row position; index selects the entry from
     * that row's subData, while code still comes from the parent item.
     */
    override fun onItemClick(index: Int, position: Int) {
        if (mResults.isNotEmpty()){
            if (position > mResults.size - 1) return
            val item = mResults[position]
            saveHistory(item)
            val data = Intent()
            val subPoiItem = item.subData[index]
            val name = subPoiItem.title?:""
            val lat = subPoiItem.latLonPoint?.latitude?:0.0
            val lon = subPoiItem.latLonPoint?.longitude?:0.0

            val latLnt = LatLng(lat,lon)
            data.putExtra("name",name)
            data.putExtra("latLng",latLnt)
            data.putExtra("cityId",cityId)
            data.putExtra("city",city)
            data.putExtra("code",item.cityCode)
            setResult(Activity.RESULT_OK,data)
            finish()
        }
    }





    /**
     * Request code 12 makes onActivityResult reload the user and fetch usual addresses after
     * login.
     */
    private fun goLogin() {
        startActivityForResult<LoginActivity>(12)
    }

    /**
     * Does nothing when logged out, so the header keeps its placeholders until a login returns
     * through request code 12.
     */
    private fun getUsualAddress(){
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty())
            return

        // showToast is true; the activity is passed as view, presenter and target so onSuccess can
        // write the header.
        val subscriber = AddressSubscriber(
            true,
            this, this, this
        )

        ApiEndpoints.apiService
            .post(
                "base/bizUserAddress/address/list",
                mapOf<String, Any?>(
                    "userId" to userId
                ).toRequestBody()
            )
            .applySchedulers().subscribe(subscriber)
    }

    /**
     * Rebuilds both lists from storage on every call, so clearing or switching city always
     * reflects what is saved.
     */
    private fun getHistoryAddress() {
        mResults.clear()
        mHistoryResults.clear()
        var results = ""
        if (type==1){
            results = MMKV.defaultMMKV().decodeString(("historyEnd"),"")
        } else {
            results = MMKV.defaultMMKV().decodeString(("historyStart"),"")
        }

        // An empty stored string, as written by clearHistory, skips parsing and leaves no history.
        if (results.isNotEmpty()){
           val result: ArrayList<SearchResult>? =Gson().fromJson(results,object : TypeToken<ArrayList<SearchResult>>() {}.type)

            if (result!=null){
                mHistoryResults.addAll(result)
            }
        }
        log(results)

        // Entries are matched by exact city string, so history saved under another city stays
        // stored but hidden.
        val result = mHistoryResults.filter { it.city == city }
        if (result.isNotEmpty()){
            mResults.addAll(result)
        }
        mAdapter.notifyDataSetChanged()

        // The clear-history footer shows only when at least one history row is visible.
        if (mResults.isNotEmpty()){
            footerView.visible()
        } else {
            footerView.gone()
        }
    }

    /**
     * Moves result to the front, dropping the stored entry with the same POI latitude and
     * longitude, then persists at most 10 entries. Example: 10 stored, a new place picked, 11 in
     * memory, the first 10 saved, so the oldest is dropped.
     */
    private fun saveHistory(result:SearchResult){
        var maxIndex = -1
        // Entries without a POI, such as tip-only results, are never matched as duplicates; if
        // several match, the last index wins and only that one is removed.
        mHistoryResults.forEachIndexed { index, searchResult ->
            if (searchResult.poit!=null){
                if (searchResult.poit?.latLonPoint?.latitude == result.poit?.latLonPoint?.latitude&&
                    searchResult.poit?.latLonPoint?.longitude == result.poit?.latLonPoint?.longitude) {
                    maxIndex = index
                }
            }
        }
        if (maxIndex!=-1){
            mHistoryResults.removeAt(maxIndex)
        }
        mHistoryResults.add(0,result)

        val temp = ArrayList<SearchResult>()
        // Only the stored copy is capped; mHistoryResults in memory can still hold more than 10
        // until it is reloaded.
        if (mHistoryResults.size>10) {
            temp.addAll(mHistoryResults.subList(0,10))
        } else {
            temp.addAll(mHistoryResults)
        }
        val results = Gson().toJson(temp)

        if (type==1){
            MMKV.defaultMMKV().encode("historyEnd",results)
        } else {
            MMKV.defaultMMKV().encode("historyStart",results)
        }
    }

    /**
     * Writes an empty string rather than removing the key, which getHistoryAddress treats as no
     * history, then refreshes the list.
     */
    private fun clearHistory() {
        if (type==1){
            MMKV.defaultMMKV().encode("historyEnd","")

        } else{
            MMKV.defaultMMKV().encode("historyStart","")
        }
        getHistoryAddress()
    }

    /**
     * Flag 0 hides the soft keyboard for the window that owns view, without extra conditions.
     */
    fun hideKeyboard(view: View) {
        val mInputMethodManager: InputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mInputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    /**
     * Starts the tips request and the POI request together, each cancelling its own previous run.
     */
    private fun fetchData(keyWord: String) {
        searchTips(keyWord)
        searchPoi(keyWord)
    }

    /**
     * Clearing the box returns to history mode with the header; any other text drops the header
     * and the old rows before the new search fills them.
     */
    private fun search() {
        val keyWord = et_content.text.toString()
        when {
            keyWord.isEmpty() -> {
                // A search of the previous keyword would append its rows to the history list.
                searchDis?.dispose()
                mAdapter.addHeaderView(headerView)
                mResults.clear()
                getHistoryAddress()}
            else -> {
                mAdapter.removeHeaderView(headerView)
                mResults.clear()
                fetchData(keyWord)
            }
        }
    }

    /**
     * Tips that lack a point, or whose latitude or longitude is exactly 0.0, are discarded before
     * being wrapped as SearchResult.
     */
    private fun searchTips(keyWord: String) {
            searchDisposable?.run {
                if (!isDisposed)
                    dispose()
            }

        val subscriber = object :DisposableSubscriber<List<Tip>>(){
            override fun onComplete() {

            }

            override fun onNext(t: List<Tip>?) {
                if (t!=null){
                    val results = ArrayList<Tip>()
                    t.forEach {
                        if (it.point != null && it.point?.latitude != 0.0 && it.point?.longitude != 0.0) {
                            results.add(it)
                        }
                    }
                    results.forEach {tip ->
                        val result = SearchResult(tip.poiID)
                        result.type = 0
                        result.tip = tip
                        result.city = city
                        result.cityCode = tip.adcode
                        currentResults.add(result)
                    }
                }

                mAdapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {

            }

        }

        searchDisposable = subscriber
        val query = InputtipsQuery(keyWord,city)
        // cityLimit keeps suggestions inside the selected city.
        query.cityLimit = true
        // The Inputtips request is wrapped in a Flowable on the io scheduler, and
        // InputtipsFunction turns it into the List<Tip> the subscriber receives.
        val flowable = Flowable.just(Inputtips(this, query))
            .ioScheduler()
            .flatMap(InputtipsFunction)


        flowable.applySchedulers().subscribe(subscriber)
        subscriber.addTo(this)
    }

    /**
     * Results arrive in one onNext and are appended to mResults, which search cleared just before.
     */
    private fun searchPoi(keyWord:String) {

        searchDis?.run {
            if (!isDisposed)
                dispose()
        }
        val query = PoiSearch.Query(keyWord, "", city)
        // Up to 100 POIs, with full extensions and sub-POIs, so rows can list sub-places for
        // onItemClick.
        query.pageSize = 100
        query.extensions = "all"
        query.requireSubPois(true)
        val search = PoiSearch(this, query)

        val subscriber = object :DisposableSubscriber<PoiResult>(){
            override fun onComplete() {

            }

            override fun onNext(t: PoiResult?) {
                if (t!=null){
                    val results = t.pois?:ArrayList()
                    results.forEach{poiItem ->
                        val id = poiItem.poiId
                        val result = SearchResult(id)
                        result.type = 0
                        result.tip = null
                        result.poit = poiItem
                        result.city = city
                        result.cityCode = poiItem.adCode
                        // The sub-POIs are kept on the result so that a sub-item tap can resolve
                        // them by index.
                        result.subData = poiItem.subPois as ArrayList<SubPoiItem>
                        mResults.add(result)
                    }
                }

                mAdapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
                mAdapter.notifyDataSetChanged()
                // Errors are reported as a toast, with a fixed message when the throwable has
                // none, and the list is redrawn with whatever it holds.
                errorToast(t?.message ?: "请求失败")
            }


        }
        searchDis = subscriber

        // The search runs on the io scheduler through PoiSearchFunction, and applySchedulers
        // delivers the result to the subscriber.
        val flowable = Flowable.just(query)
            .ioScheduler()
            .flatMap(PoiSearchFunction(search))
            .applySchedulers()
        flowable.subscribe(subscriber)
        subscriber.addTo(this)
    }


    /**
     * Anything other than RESULT_OK, including a cancelled editor or login, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode==Activity.RESULT_OK) {
            if (requestCode == 0 && data!=null) {
                // The returned Address becomes the home address, so the next tap on the home row
                // returns it directly.
                homeAddress = data.getSerializableExtra("data") as Address
                val homeAddressTv = headerView.findViewById<TextView>(R.id.tv_home_address)
                homeAddressTv.text = homeAddress?.address
            } else if (requestCode==1 && data!=null) {
                companyAddress = data.getSerializableExtra("data") as Address
                val companyAddressTv = headerView.findViewById<TextView>(R.id.tv_company_address)
                companyAddressTv.text = companyAddress?.address
            } else if (requestCode==12) {
                UserManager.getInstance().reload()
                getUsualAddress()
            }
        }
    }

    /**
     * Receives the backend's usual-address list and writes matching entries into the activity's
     * fields and header.
     */
    class AddressSubscriber(private val showToast: Boolean,
                            private val iBaseView: BaseView?,
                            presenter: BaseView?,
                            private val activity: SelectAddressActivity) : RespSubscriber<ArrayList<Address>>(presenter) {
        override fun showToast(): Boolean {
            return showToast
        }

        override fun onSuccess(data: ArrayList<Address>?, msg: String?) {
            data?.forEach {
                // Type 0 fills home and type 1 fills company; other types are ignored, and a later
                // entry of the same type overwrites an earlier one.
                if (it.type == 0) {
                    activity.homeAddress = it
                    activity.headerView.findViewById<TextView>(R.id.tv_home_address).text = it.address
                } else if (it.type == 1) {
                    activity.companyAddress = it
                    activity.headerView.findViewById<TextView>(R.id.tv_company_address).text = it.address
                }
            }
        }
    }
}
