/*
 * Shows an AMap map for one ride whose start and destination come from the "data_call_body"
 * argument, and follows that ride until it ends or is cancelled. When the fragment first becomes
 * visible it draws the route and both end markers, enters trip mode (isBackMode) and puts
 * CallCarFragment in the bottom container. onWaitResponse, the TripListener callbacks and socket
 * reconnects then move callState forward and redraw the map for each stage. Outside trip mode,
 * camera moves drive a POI search that matches the nearest place against the open-city list and
 * tells OnAddressChangeListeners the result. Markers, coordinates, selectCity and the cities list
 * are shared by all these paths. mMapView must be created in onFirstVisibleToUser before aMap is
 * touched, and its lifecycle calls are forwarded from the fragment's own.
 */
package com.soltafen.user.fragments

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import cn.kt.baselib.utils.formatMoney
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import cn.zmyf.netty.State
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.district.DistrictResult
import com.amap.api.services.district.DistrictSearch
import com.amap.api.services.district.DistrictSearchQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import com.soltafen.user.application.CApplication
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.models.Banner
import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.models.City
import com.soltafen.user.models.NearbyDriver
import com.soltafen.user.models.Order
import com.soltafen.user.models.UnfinishedOrder
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.HttpSubscriber
import com.soltafen.user.net.ResponseSubscriber
import com.soltafen.user.ui.CallCarFragment
import com.soltafen.user.ui.CancelOrder2Activity
import com.soltafen.user.ui.MainActivity
import com.soltafen.user.ui.OrderDetailActivity
import com.soltafen.user.ui.TripWaitFragment
import com.soltafen.user.ui.UserInfoActivity
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.soltafen.user.ui.common.listener.TripListener
import com.soltafen.user.ui.special_line.models.OpenArea
import com.soltafen.user.ui.taxi.TripSafeCenterActivity
import com.soltafen.user.ui.user.LoginActivity
import com.soltafen.user.ui.user.MessageCenterActivity
import com.soltafen.user.response.checkPermissionByOps
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_main.*
import okhttp3.ResponseBody
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

/**
 * Registers itself with NettyClient for connection changes and with CApplication for location
 * fixes and trip events. onDestroy removes the NettyClient listener, onDestroyView the
 * CApplication ones, and resetUI also drops the trip listener.
 */
class OrderServiceMainFragment : BaseFragment(), OnConnectListener, AMapLocationListener,
    TripListener {
    /**
     * Resolved on first use, so it must not be read before the layout and mMapView exist, which is
     * the case from onFirstVisibleToUser on.
     */
    private val aMap by lazy {
        mMapView.map
    }
    /**
     * The argument must be present: casting a missing (null) value to the non-null CallOrderBody
     * type throws on first access, which happens in initRouteFromOrder.
     */
    private val callBody: CallOrderBody by lazy {
        arguments?.getSerializable("data_call_body") as CallOrderBody
    }
    /**
     * A refresh broadcast that carries "data" replaces the open-city list, and a null list empties
     * it. A broadcast without "data" leaves the list as it is.
     */
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != ".action.refresh_cities")
                    return
                if (intent.hasExtra("data")) {
                    val list = intent.getParcelableArrayListExtra<City>("data")
                    if (list == null)
                        cities.clear()
                    else {
                        cities.clear()
                        cities.addAll(list)
                    }
                }
            }
        }
    }
    /**
     * Zoom used for the initial camera, after a reset and when the map centers on the start point
     * once a driver responds.
     */
    private val defaultZoom = 18f
    /**
     * Open cities from the server or the refresh broadcast. getPoi treats a place as serviceable
     * only if its city name matches one of these entries.
     */
    private val cities = ArrayList<City>()
    /**
     * City of the last location fix, recorded only outside trip mode. chooseOpenCity compares it
     * with the picked city to decide whether to jump to the fix or search for the district.
     */
    private var locCity = ""
    private var selectCity = ""
    /**
     * Set by getPoi to the id of the matched open city, or to "" when no open city matched.
     */
    private var selectCityId = ""
    private var showAd = true
    /**
     * Both listener lists reject duplicates on add. Dispatch iterates over a copy, so a listener
     * may unregister itself during a callback.
     */
    private val addressListeners = ArrayList<OnAddressChangeListener>()
    private val areaListeners = ArrayList<OnAreaChangeListener>()
    private val nearbyDrivers = ArrayList<NearbyDriver>()
    private val driversMarkers = ArrayList<Marker>()
    private var orderNo = ""                //当前订单线上号
    private var orderId = ""             //当前订单ID
    private var directDriverId = ""         //指定司机ID
    /**
     * Values used here: -1 after reset, 0 when the route is drawn, 1 while waiting for a driver, 2
     * when a driver responds, 3 when the driver heads to the start, 4 on arrival, 5 passenger on
     * board, 6 trip started.
     */
    private var callState = -1              //当前呼叫状态
    private var currentMode = 1
    private var needGoLocation = true
    private var isFirst = false
    /**
     * Set by onStartAddressChange so the camera move it causes neither drags the pin nor starts a
     * POI search. The next onCameraChangeFinish clears it.
     */
    private var isChangeMapBySelectAddress = false
    /**
     * Switched on by enterTripMode and off by resetUI. While true, camera moves are ignored and
     * the me button acts as back.
     */
    var isBackMode = false            //是否行程模式
    private var unfinishedOrder: UnfinishedOrder? = null
    private var smoothMarker: MovingPointOverlay? = null
    private var searchDisposable: DisposableSubscriber<PoiResult>? = null
    private var routeDisposable: DisposableSubscriber<DriveRouteResult>? = null
    /**
     * Kept because mMapView.onCreate runs in onFirstVisibleToUser rather than here, and needs the
     * saved state.
     */
    private var savedInstanceState: Bundle? = null
    private var hereMarker: Marker? = null
    private var homeAd: Banner? = null
    private var startMarker: Marker? = null        //起点marker
    private var endMarker: Marker? = null          //终点marker
    private var driverMarker: Marker? = null       //车辆marker
    private var polyline: Polyline? = null

    private var driverLatLng: LatLng? = null        //司机位置
    private var startLatLng: LatLng? = null         //起点
    private var endLatLng: LatLng? = null           //终点
    private var startName: String? = null           //起点名称
    private var endName: String? = null             //终点地址名称

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_main
    }

    /**
     * Setup runs in a fixed order: listeners and the map first, then the click handlers, then the
     * route from callBody, then location, the city list and the order query. initRouteFromOrder
     * needs aMap ready and views bound.
     */
    override fun onFirstVisibleToUser() {
        NettyClient.getInstance().addListener(this)
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(broadcastReceiver, IntentFilter(".action.refresh_cities"))
        // Must run before any aMap access, because the lazy aMap reads mMapView.map.
        mMapView.onCreate(savedInstanceState)
        selectCity = getString(R.string.str_default_city)
        ViewCompat.setElevation(rl_title, requireActivity().dip(4).toFloat())
        ViewCompat.setElevation(tv_my_location, requireActivity().dip(4).toFloat())
        with(aMap.uiSettings) {
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
            setZoomInByScreenCenter(true)
            isGestureScaleByMapCenter = true
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        // In trip mode this button resets the trip UI. Otherwise it opens the user profile.
        tv_home_me.setOnClickListener {
            if (isBackMode) resetUI()
            else requireActivity().startActivity<UserInfoActivity>()
        }
        tv_home_msg.setOnClickListener {
            checkLogin {
                requireActivity().startActivity<MessageCenterActivity>()
            }
        }
        // During a drag, onCameraChange keeps the pin under the camera target.
        // onCameraChangeFinish runs a single POI search once the camera settles. Both are ignored
        // in trip mode.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(camera: CameraPosition?) {
                if (isBackMode) return
                // Consumes the one camera move that onStartAddressChange triggered, so a chosen
                // address is not replaced by a search result.
                if (isChangeMapBySelectAddress) {
                    isChangeMapBySelectAddress = false
                    return
                }
                camera?.target?.let {
                    getPoi(it)
                }
            }

            override fun onCameraChange(camera: CameraPosition?) {
                if (isBackMode) return
                if (isChangeMapBySelectAddress) return
                camera?.target?.let {
                    drawPin(it)
                }
            }
        })
        // In trip mode before a driver responds (callState 0 or 1), this fits the camera to start
        // and end. At any other stage it asks for a fresh location fix.
        tv_my_location.setOnClickListener {
            if (!isBackMode) {
                requestLocationPermission()
            } else {
                if (callState == 0 || callState == 1) {
                    zoomToBounds(startLatLng, endLatLng)
                } else {
                    requestLocationPermission()
                }
            }
        }
        tv_trip_alarm.setOnClickListener { }
        tv_trip_alarm.setOnClickListener {
            startActivityForResult(
                requireActivity().intentFor<TripSafeCenterActivity>("id" to orderId, "mode" to currentMode),
                17
            )
        }

        // This call enters trip mode straight away, so isBackMode is already true before the first
        // location fix arrives.
        initRouteFromOrder()
        // The fragment gets fixes through onLocationChanged, which stops locating after each one.
        val application = activity?.application as? CApplication
        application?.addLocationListener(this@OrderServiceMainFragment)
        application?.startLocation()
        img_back.setOnClickListener {
            activity?.onBackPressed()
        }
        loadCityList()
        getServiceOrder()
    }

    /**
     * Locating starts only if the runtime grant succeeds and checkPermissionByOps also reports the
     * permission. Otherwise the user gets the same toast. The subscription is tied to the fragment
     * through addTo.
     */
    private fun requestLocationPermission() {
        val disposable = RxPermissions(activity!!)
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe { granted ->
                if (granted) {
                    if (context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true)
                        (activity?.application as? CApplication)?.startLocation()
                    else {
                        requireActivity().toast("请先开启定位权限")
                    }
                } else {
                    requireActivity().toast("请先开启定位权限")
                }
            }
        disposable.addTo(this)
    }

    /**
     * On success the list is replaced. A null payload leaves it empty.
     */
    private fun loadCityList() {
        val flowable = ApiEndpoints.apiService.post("common/cityList")
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<ArrayList<City>>(true, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            override fun onSuccess(data: ArrayList<City>?) {
                cities.clear()
                data?.let { cities.addAll(it) }
            }
        })
    }

    /**
     * If no userId is stored, the login screen opens with request code 41 and next is not run. A
     * successful login only reconnects NettyClient in onActivityResult.
     */
    private fun checkLogin(next: () -> Unit) {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            startActivityForResult(requireActivity().intentFor<LoginActivity>(), 41)
            return
        }
        next()
    }

    /**
     * callState 1 shows CallCarFragment; any other value shows TripWaitFragment. Either way the
     * title bar is hidden and the back image shown. The tag "bottom" makes each call replace the
     * previous child.
     */
    private fun changeFragment(callState: Int, extra: Bundle?) {
        val fragment = if (callState == 1) {
            rl_title.gone()
            img_back.visible()
            CallCarFragment()
        } else {
            rl_title.gone()
            img_back.visible()
            TripWaitFragment()
        }
        extra?.let { fragment.arguments = it }
        fragment.userVisibleHint = true
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_bottom, fragment, "bottom")
        .commit()
    }

    /**
     * Keeps a single "you are here" marker: it is created on first use and only moved after that.
     */
    private fun drawPin(latLng: LatLng) {
        if (hereMarker == null) {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromView(layoutInflater.inflate(R.layout.view_map_here_pin, null))
            )
            options.position(latLng)
            hereMarker = aMap.addMarker(options)
        } else {
            hereMarker?.position = latLng
        }
        hereMarker?.isClickable = false
    }

    /**
     * Asks the server for drivers around latLng in the given city and draws them when the reply
     * arrives.
     */
    private fun getNearbyDrivers(latLng: LatLng, cityId: String) {
        val flowable = ApiEndpoints.apiService.get("order/userOrder/nearDrivers",
            mapOf(
                "cityId" to cityId,
                "lat" to latLng.latitude.toString(),
                "lon" to latLng.longitude.toString()
            )
        )
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<ArrayList<NearbyDriver>>(true, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            override fun onSuccess(data: ArrayList<NearbyDriver>?) {
                data?.let { drawNearbyDrivers(it) }
            }
        })
    }

    /**
     * Old markers are removed first, so only the latest set is shown. A driver with a missing
     * coordinate is placed at 0.0 on that axis. The pin is raised above the car icons.
     */
    private fun drawNearbyDrivers(drivers: ArrayList<NearbyDriver>) {
        clearDriverMarkers()
        drivers.forEach { driver ->
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
            options.position(LatLng(driver.lat ?: 0.0, driver.lon ?: 0.0))
            options.anchor(0.5f, 0.75f)
            val marker = aMap.addMarker(options)
            marker.isClickable = false
            driversMarkers.add(marker)
        }
        nearbyDrivers.addAll(drivers)
        hereMarker?.setToTop()
    }

    /**
     * 绘制司机位置
     */
    fun drawDriverLocation(latLng: LatLng) {
        driverLatLng = latLng
        val linePoints = ArrayList<LatLng>()
        driverMarker?.let { linePoints.add(it.position) }
        linePoints.add(latLng)
        smoothMarker?.stopMove()
        driverMarker?.destroy()
        val options = MarkerOptions()
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        options.position(latLng)
        options.anchor(0.5f, 0.75f)
        driverMarker = aMap.addMarker(options)
        driverMarker?.isClickable = false
        // On the first call there is no previous marker, so linePoints holds one point and the car
        // is placed without animation.
        if (linePoints.size > 1) {
            smoothMarker = MovingPointOverlay(aMap, driverMarker)
            smoothMarker?.setPoints(linePoints)
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    private fun clearDriverMarkers() {
        nearbyDrivers.clear()
        driversMarkers.forEach {
            it.destroy()
        }
        driversMarkers.clear()
    }

    /**
     * The district search blocks, so it runs on the io scheduler. The camera moves to the center
     * of the first district found, and an empty result leaves the camera where it is.
     */
    private fun moveMapToCity(city: String) {
        val districtSearch = DistrictSearch(context)
        val query = DistrictSearchQuery()
        query.keywords = city
        districtSearch.query = query
        val flowable = Flowable.just(districtSearch)
        flowable.ioScheduler()
        .flatMap {
            Flowable.just(it.searchDistrict())
        }.applySchedulers()
        .subscribe(object : HttpSubscriber<DistrictResult>(this@OrderServiceMainFragment) {
            override fun onNext(t: DistrictResult) {
                moveToDistrict(t)
            }

            /**
             * 将地图移动到城市
             */
            private fun moveToDistrict(districtResult: DistrictResult) {
                if (districtResult.district != null && !districtResult.district.isEmpty()) {
                    val district = districtResult.district[0]
                    val center = district.center
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(center.latitude, center.longitude)))
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        if (isFirst) {
            isFirst = false
            if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
                val latLng = LatLng(CApplication.lat, CApplication.lng)
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
            } else (activity?.application as? CApplication)?.startLocation()
        }
        checkMsgState()
        // && binds tighter than ||, so the orders are reloaded outside trip mode, and in trip mode
        // only while callState is -1 or 0.
        if (!isBackMode || callState < 1 && isBackMode) {
            getServiceOrder()
        }
    }

    /**
     * The badge is hidden when nobody is logged in or a trip is shown. Otherwise the server is
     * asked for message tip state.
     */
    private fun checkMsgState() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            tv_msg_state.gone()
            return
        }
        if (isBackMode) {
            tv_msg_state.gone()
            return
        }
        val flowable = ApiEndpoints.apiService.post("message/isTip", mapOf("userId" to userId).toRequestBody())
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<ResponseBody>(false, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            override fun onSuccess(data: ResponseBody?) {
            }
        })
    }

    /**
     * 获取行程服务订单列表
     */
    private fun getServiceOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        unfinishedOrder = null
        val flowable = ApiEndpoints.apiService.post("home/getServiceOrderList", mapOf("userId" to userId).toRequestBody())
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<ResponseBody>(false, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            override fun onSuccess(data: ResponseBody?) {
            }
        })
    }

    private fun hideMsgState() {
        if (isBackMode) tv_msg_state.gone()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    /**
     * Cancels any search still running, tells listeners "..." straight away, then searches the
     * listed POI types within 1000 m of latLng in selectCity, 10 per page. The result handler
     * picks the nearest POI.
     */
    private fun getPoi(latLng: LatLng) {
        if (searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        for (listener in ArrayList(addressListeners)) {
            listener.onAddressChange("...", latLng, selectCity, selectCityId)
        }
        val query = PoiSearch.Query("", "150000|120000|100000|070000|060000|050000|010000", selectCity)
        query.pageSize = 10
        val poiSearch = PoiSearch(context, query)
        poiSearch.bound =
            PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        searchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
                // A failed search counts as an empty one, so the "..." placeholder is replaced.
                onNext(null)
            }

            override fun onComplete() {}

            override fun onNext(poiResult: PoiResult?) {
                var address: String
                // Reset before reading the result, so an empty or failed search leaves selectCity
                // "". No open city can then match, and the user is told to set a starting point.
                selectCity = ""
                var cityCode = ""
                val pois = poiResult?.pois
                if (pois == null || pois.isEmpty())
                    address = "未知位置"
                else {
                    pois.sortBy { it.distance }
                    address = pois[0].title
                    selectCity = pois[0].cityName
                    cityCode = pois[0].cityCode
                }
                // Matching is by substring in either direction. An entry "Sample City" matches a
                // POI city "Sample", and so does the reverse. Empty names never match.
                val openCities = cities.filter {
                    (it.city ?: "").let {
                        it.isNotEmpty() && selectCity.isNotEmpty() && (it.contains(
                            selectCity
                        ) || selectCity.contains(it))
                    }
                }
                var cityId = ""
                if (openCities.isEmpty()) {
                    address = "请设置出发地点"
                } else {
                    this@OrderServiceMainFragment.startName = address
                    this@OrderServiceMainFragment.startLatLng = latLng
                    val city = openCities[0]
                    cityId = city.id ?: ""
                    // 获取附近司机
                    getNearbyDrivers(latLng, cityId)
                }
                selectCityId = cityId
                for (listener in ArrayList(addressListeners)) {
                    listener.onAddressChange(address, latLng, selectCity, cityId)
                }
            }
        }
        // searchPOI is blocking, so it runs inside flatMap on the io scheduler, and the result
        // returns on the scheduler set by applySchedulers.
        val search = Flowable.just(query)
        search.ioScheduler()
        .flatMap {
            Flowable.just(poiSearch.searchPOI())
        }.applySchedulers()
        .subscribe(searchDisposable!!)
        searchDisposable?.addTo(this)
    }

    /**
     * If the list is empty it starts loading, but the dialog opens at once without waiting for the
     * load.
     */
    fun chooseOpenCity() {
        if (cities.isEmpty()){
            loadCityList()
        }
        val dialog = CityPickerDialog()
        dialog.setCallback { _, city ->
            city?.run {
                // Picking the current city again does nothing.
                if (this.city == selectCity) return@run
                selectCity = this.city ?: ""
                // If the picked city matches the located city by substring, the camera jumps to
                // the last fix. Otherwise it moves to the district center found by moveMapToCity.
                if (selectCity.length > 0 && locCity.length > 0
                    && (locCity.contains(selectCity) || selectCity.contains(locCity))) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(CApplication.lat, CApplication.lng)))
                } else {
                    moveMapToCity(selectCity)
                }
            }
        }
        dialog.show(childFragmentManager, "scd")
    }

    /**
     * [city] 起点城市
     * [cityId] 起点城市ID
     * [callOrderBody] 呼叫信息
     * [type] 模式
     */
    fun onStartAddressChange(city: String, cityId: String, callOrderBody: CallOrderBody, type: Int = 1) {
        isChangeMapBySelectAddress = true
        selectCity = city
        val lat = callOrderBody.depLat
        val lon = callOrderBody.depLon
        val latLng = LatLng(lat, lon)
        startLatLng = latLng
        startName = callOrderBody.depAddress
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        drawPin(latLng)
        getNearbyDrivers(latLng, cityId)
    }

    /**
     * Copies start and destination from the fragment argument into the shared fields, then draws
     * the whole trip through applyCallBody.
     */
    private fun initRouteFromOrder() {
        startLatLng = LatLng(callBody.depLat, callBody.depLon)
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(startLatLng))
        startName = callBody.depAddress
        endLatLng = LatLng(callBody.destLat, callBody.destLon)
        endName = callBody.destAddress
        applyCallBody(callBody)
    }

    /**
     * The steps run in order: drop the pin, request the route, switch to trip mode, show
     * CallCarFragment with the body, clear driver cars, draw both end markers and fit the camera.
     * The markers read startName, startLatLng, endName and endLatLng, so those must be set first.
     */
    private fun applyCallBody(body: CallOrderBody) {
        callState = 0
        hereMarker?.destroy()
        hereMarker = null
        drawRoute()
        tv_home_msg.invisible()
        enterTripMode()
        val bundle = Bundle()
        bundle.putSerializable("data", body)
        changeFragment(1, bundle)
        clearDriverMarkers()
        drawStartMarker()
        drawEndMarker()
        zoomToBounds(startLatLng, endLatLng)
        hereMarker?.setToTop()
    }

    /**
     * 获取路径
     */
    private fun drawRoute() {
        val start = LatLonPoint(startLatLng?.latitude ?: 0.0, startLatLng?.longitude ?: 0.0)
        val end = LatLonPoint(endLatLng?.latitude ?: 0.0, endLatLng?.longitude ?: 0.0)
        if (routeDisposable?.isDisposed == false) {
            routeDisposable?.dispose()
        }
        routeDisposable = object : HttpSubscriber<DriveRouteResult>(this@OrderServiceMainFragment) {
            override fun onNext(t: DriveRouteResult?) {
                super.onNext(t)
                val paths = t?.paths
                if (paths?.isNotEmpty() == true) {
                    val path = t.paths[0]
                    drawDriveOverlay(path, start, end)
                }
            }

            override fun onError(t: Throwable?) {
                super.onError(t)
            }

        }
        val routePlan = ApiEndpoints.routeSearch(context!!, start, end)
        routePlan.subscribe(routeDisposable)
        routeDisposable?.addTo(this)
    }

    /**
     * Fits the camera to start and end with 100 dp padding.
     */
    private fun zoomToBounds(start: LatLng?, end: LatLng?) {
        val builder = LatLngBounds.Builder()
        builder.include(start)
        builder.include(end)
        val bounds = builder.build()
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(100)))
    }

    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    /**
     * The new overlay is added before the old one is removed, so the map never shows an empty
     * frame. The overlay zooms with 140 dp padding only while callState is 0 or 1.
     */
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val overlay = DrivingRouteOverlay(
            context, aMap, path, startPoint, endPoint
        )
        overlay.setNodeIconVisibility(false)
        overlay.setIsColorfulline(false)
        overlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
        if (callState == 0 || callState == 1){
            drivingRouteOverlay?.zoomToSpan(requireActivity().dip(140))
        }
    }

    /**
     * Called once the order exists. It registers for trip events, stores orderId (which
     * cancelOrder needs) and sets callState 1. changeFragment(2) then shows TripWaitFragment.
     */
    fun onWaitResponse(orderNo: String, orderId: String) {
        (activity?.application as? CApplication)?.addTripListener(this)
        this.orderId = orderId
        callState = 1
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
        val bundle = Bundle()
        bundle.putString("id", orderId)
        changeFragment(2, bundle)
    }

    /**
     * The start marker shows startName in a pin. It is anchored near the bottom of the pin and
     * drawn at z 7, below the end marker at z 8.
     */
    private fun drawStartMarker() {
        startMarker?.remove()
        val markerOptions = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)
        textView.text = startName
        markerOptions.icon(BitmapDescriptorFactory.fromView(view))
        markerOptions.position(startLatLng)
        markerOptions.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(markerOptions)
        startMarker?.setZIndex(7f)
        startMarker?.isClickable = false
    }

    /**
     * Same layout as the start marker, but with the end icon, endName and z 8.
     */
    private fun drawEndMarker() {
        endMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.mipmap.pin_end)
        textView.text = endName
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(endLatLng)
        options.anchor(0.5f, 0.9f)
        endMarker = aMap.addMarker(options)
        endMarker?.setZIndex(8f)
        endMarker?.isClickable = false
    }

    /**
     * Runs only once per trip: repeated calls while isBackMode is true change nothing.
     */
    private fun enterTripMode() {
        if (!isBackMode) {
            tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
            isBackMode = true
            tv_msg_state.gone()
        }
    }

    /**
     * Clears the map and every trip field, cancels route loading and restores the home buttons. It
     * then calls initRouteFromOrder, which puts the same callBody back in trip mode with callState
     * 0. The camera move that follows recenters on the last fix at defaultZoom when one exists.
     */
    private fun resetUI() {
        (activity?.application as? CApplication)?.removeTripListener(this)
        aMap.clear()
        callState = -1
        orderNo = ""
        orderId = ""
        directDriverId = ""
        isBackMode = false
        startMarker?.destroy()
        startMarker =  null
        startLatLng = null
        startName = null
        endMarker?.destroy()
        endMarker = null
        smoothMarker?.stopMove()
        driverMarker?.destroy()
        driverMarker = null
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        polyline?.remove()
        polyline = null
        endLatLng = null
        endName = null
        if (routeDisposable?.isDisposed == false){
            routeDisposable?.dispose()
        }
        tv_home_msg.visible()
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.home_me, 0, 0, 0)
        tv_trip_alarm.gone()
        initRouteFromOrder()
        if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
            val latLng = LatLng(CApplication.lat, CApplication.lng)
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom))
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        }
        (activity?.application as? CApplication)?.startLocation()
        checkMsgState()
    }

    /**
     * Does nothing until onWaitResponse has set orderId. It first asks the server for the
     * cancellation fee, then shows a matching confirm dialog.
     */
    fun cancelOrder() {
        if (orderId.isEmpty()) {
            return
        }
        showDialog()
        val flowable = ApiEndpoints.apiService.post(
            "order/userOrder/imputedCancelMoney",
            mapOf("orderId" to orderId, "isCancelDriver" to "0").toRequestBody()
        )
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<Double>(true, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            // The fee is confirmed first; the reason form then cancels, and its OK result (REQUEST_CANCEL) resets the UI.
            override fun onSuccess(data: Double?) {
                val fee = data ?: 0.0
                // A fee of 5.0 gives the fee message. A fee of 0 with callState 1 gives the
                // driver-matching message. A fee of 0 with callState 3 gives the plain question.
                val message = when {
                    fee > 0 -> "当前取消订单需要收取￥${fee.formatMoney()}作为服务费，您确定要取消该订单吗？"
                    callState <= 1 -> "平台正在为您匹配优质司机，您确认要取消吗?"
                    else -> "您确定要取消该订单吗？"
                }
                val dialog = ConfirmDialogFragment()
                dialog.withArguments("msg" to message)
                dialog.setCallback { which, _ ->
                    if (which == 1) startActivityForResult(requireActivity().intentFor<CancelOrder2Activity>("id" to orderId), OrderDetailActivity.REQUEST_CANCEL)
                }
                dialog.show(childFragmentManager, "cancel")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. REQUEST_CANCEL resets the trip UI, 41 follows login, and 10 opens
        // MainActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OrderDetailActivity.REQUEST_CANCEL) {
                resetUI()
            } else if (requestCode == 41) {
                NettyClient.getInstance().connect()
            } else if (requestCode == 10) {
                requireActivity().startActivity<MainActivity>()
            }
        }
    }

    /**
     * mMapView is destroyed before super. The listener removal is wrapped in a try, so a failure
     * there does not stop teardown.
     */
    override fun onDestroyView() {
        mMapView.onDestroy()
        super.onDestroyView()
        try {
            val application = activity?.application as? CApplication
            application?.removeLocationListener(this)
            application?.removeTripListener(this)
        } catch (e: Exception) {

        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    /**
     * Maps an order's server state onto the trip handlers: 3 redraws the start for a responded
     * driver, 4 to 7 reuse the TripListener stages, 8 does nothing and 21 shows a cancel dialog
     * with code 0. Ignored outside trip mode.
     */
    private fun refreshOrderStateUI(order: Order) {
        if (!isBackMode) return
        when (order.state) {
            3 -> {
                callState = 2
                aMap.clear()
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
            }
            4 -> onGoStartAddress(order.orderId ?: "")
            5 -> onArriveStartAddress(order.orderId ?: "")
            6 -> passengerInCar(order.orderId ?: "")
            7 -> startTrip(order.orderId ?: "")
            8 -> {
            }
            21 -> orderCanceled(order.orderId ?: "", 0)
        }
    }

    /**
     * A driver accepted: callState 2, the alarm button appears and the order screen opens (type
     * 1). The map is cleared to just the start marker, centered at defaultZoom.
     */
    override fun onDriverResponse(orderId: String) {
        callState = 2
        tv_trip_alarm.visible()
        getOrderDetail(orderId, 1)
        aMap.clear()
        drawStartMarker()
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
    }

    /**
     * Driver is heading to the start: the start marker is redrawn.
     */
    override fun onGoStartAddress(orderId: String) {
        callState = 3
        tv_trip_alarm.visible()
        drawStartMarker()
    }

    /**
     * Driver has arrived, so the route and the start marker are removed.
     */
    override fun onArriveStartAddress(orderId: String) {
        callState = 4
        drivingRouteOverlay?.removeFromMap()
        tv_trip_alarm.visible()
        startMarker?.destroy()
        startMarker = null
    }

    /**
     * From here the map shows only the destination: the route overlay and start marker are dropped
     * and the end marker is redrawn.
     */
    override fun passengerInCar(orderId: String) {
        callState = 5
        tv_trip_alarm.visible()
        tv_home_msg.invisible()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    /**
     * Same drawing as passengerInCar, with callState 6 and the route overlay left alone.
     */
    override fun startTrip(orderId: String) {
        callState = 6
        tv_trip_alarm.visible()
        tv_home_msg.invisible()
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    /**
     * Opens the order screen for the finished order, then resets the trip UI.
     */
    override fun finishTrip(orderId: String) {
        getOrderDetail(orderId, 1)
        resetUI()
    }

    /**
     * Only a cancel for the order currently shown, and only in trip mode, produces a dialog.
     */
    override fun orderCanceled(orderId: String, code: Int) {
        if (orderId == this.orderId && isBackMode) {
            showCanceledDialog(code)
        }
    }

    /**
     * Codes 120 and 220 mean no driver took the order; any other code, including 0 from
     * refreshOrderStateUI, shows the driver-cancelled message. The dialog can't be dismissed, has
     * one button, and resets the UI on confirm.
     */
    private fun showCanceledDialog(type: Int) {
        val message = if (type == 120 || type == 220) {
            "暂无司机接单，系统已自动取消该订单！"
        } else {
            "司机已取消该订单！行程已结束!"
        }
        val dialog = ConfirmDialogFragment()
        dialog.withArguments("hideLeft" to true, "msg" to message, "cancelable" to false)
        dialog.setCallback { which, _ ->
            if (which == 1) resetUI()
        }
        dialog.show(childFragmentManager, "cd")
    }

    /**
     * With type 1 the order screen opens as single-top. With the default 0 the order updates this
     * map through refreshOrderStateUI.
     */
    private fun getOrderDetail(orderId: String, type: Int = 0) {
        val flowable = ApiEndpoints.apiService.post("order/userOrder/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
        flowable.applySchedulers().subscribe(object : ResponseSubscriber<Order>(true, this@OrderServiceMainFragment, this@OrderServiceMainFragment) {
            // type 1 as in OrderInfoSubscriber: the order screen follows the trip on
            override fun onSuccess(data: Order?) {
                if (data != null && type == 1) startActivity(requireActivity().intentFor<OrderDetailActivity>("data" to data).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                else data?.let { refreshOrderStateUI(it) }
            }
        })
    }

    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        // A null location becomes 0,0. Locating is stopped after each fix, so every startLocation
        // call yields one update.
        val latLng = LatLng(aMapLocation?.latitude ?: 0.0, aMapLocation?.longitude ?: 0.0)
        (activity?.application as? CApplication)?.let {
            it.stopLocation()
            // In trip mode the fix is still consumed, but the located city and the pin stay as
            // they are.
            if (!isBackMode) {
                locCity = aMapLocation?.city ?: ""
                selectCity = locCity
                drawPin(latLng)
            }
        }
    }

    /**
     * Registers an OnAddressChangeListener; a listener already present is not added twice.
     */
    fun addOnCameraChangeListener(listener: OnAddressChangeListener) {
        if (!addressListeners.contains(listener))
            addressListeners.add(listener)
    }

    fun addOnAreaChangeListener(listener: OnAreaChangeListener) {
        if (!areaListeners.contains(listener))
            areaListeners.add(listener)
    }

    /**
     * Removes the listener if present; otherwise does nothing.
     */
    fun removeOnCameraChangeListener(listener: OnAddressChangeListener) {
        if (addressListeners.contains(listener))
            addressListeners.remove(listener)
    }

    fun removeOnAreaChangeListener(listener: OnAreaChangeListener) {
        if (areaListeners.contains(listener))
            areaListeners.remove(listener)
    }

    /**
     * After a reconnect in trip mode, the order is reloaded with type 0, so state changes missed
     * while offline are applied through refreshOrderStateUI.
     */
    override fun onConnectStateChanged(state: State?) {
        log(state)
        if (state == State.CONNECTED && isBackMode) {
            getOrderDetail(orderId)
        }
    }

    interface OnAreaChangeListener {
        fun outArea(type: Int, areaList: ArrayList<OpenArea>, latLng: LatLng, cityId: String)
    }

    fun onBackPressed() {
        resetUI()
    }

    /**
     * Each camera-driven search calls this twice: first with "..." and the camera target, then
     * with the final address. cityId is "" when the place is not in an open city.
     */
    interface OnAddressChangeListener {
        fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String)
    }
    
    /**
     * Undoes the receiver and NettyClient registrations made in onFirstVisibleToUser.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
        NettyClient.getInstance().removeListener(this)
        super.onDestroy()
    }
}
