/*
 * Drives the home map screen of a ride-calling passenger flow: it keeps a pick-up pin at the map
 * centre, names that point from a nearby POI search, and loads nearby drivers once the point falls
 * in a known city from mCities. Moving the camera redraws the pin on each frame and runs getPoi
 * when the move ends. The results reach registered OnAddressChangeListener objects and the bottom
 * child fragment. Choosing a destination calls onConfirmCall, which sets isBackMode, draws the
 * route and swaps the bottom panel. TripListener and socket callbacks then advance callState
 * through the trip, and resetUI returns every piece of shared state to idle.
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
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.kt.baselib.fragment.BaseFragment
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
import com.velrero.user.R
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
import com.soltafen.user.response.Const
import com.soltafen.user.response.checkPermissionByOps
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.ActivityScanerCode
import com.soltafen.user.ui.CallCarFragment
import com.soltafen.user.ui.main.MainActivity
import com.soltafen.user.ui.OrderDetailActivity
import com.soltafen.user.ui.SetAddressFragment
import com.soltafen.user.ui.TripWaitFragment
import com.soltafen.user.ui.UserInfoActivity
import com.soltafen.user.ui.common.listener.TripListener
import com.soltafen.user.ui.common.dialog.CityPickerDialog
import com.soltafen.user.ui.special_line.models.OpenArea
import com.soltafen.user.ui.user.LoginActivity
import com.soltafen.user.ui.user.MessageCenterActivity
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_main.*
import org.jetbrains.anko.dip
import java.util.ArrayList
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.log

/**
 * Also acts as the socket connection listener, the location listener and the trip listener, so its
 * callbacks can arrive while any bottom panel is showing.
 */
class MainFragment : BaseFragment(), OnConnectListener, AMapLocationListener, TripListener {
    override fun contentViewId(): Int = R.layout.fragment_main

    /**
     * Set by onStartAddressChange just before a programmatic camera move, so that move neither
     * redraws the pin nor runs a POI search; onCameraChangeFinish clears it again.
     */
    private var isChangeMapBySelectAddress = false
    private var isFirst = false
    internal var unfinishedOrder: UnfinishedOrder? = null
    private var smoothMarker: MovingPointOverlay? = null
    private var searchDis: DisposableSubscriber<PoiResult>? = null
    private var routeDisposable: DisposableSubscriber<DriveRouteResult>? = null
    /**
     * Saved state is held here because mMapView.onCreate is called later, in onFirstVisibleToUser,
     * not in onCreate.
     */
    private var bundle: Bundle? = null
    private var pinMarker: Marker? = null
    private var showAd = true
    /**
     * True from onConfirmCall until resetUI; while it holds, camera moves leave the pin and POI
     * search alone, and location fixes leave the city title alone.
     */
    var isBackMode = false
    private var homeAd: Banner? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var mDriverMarker: Marker? = null
    private var mPolyline: Polyline? = null
    private var driverLatLng: LatLng? = null
    private var startLatLng: LatLng? = null
    private var endLatLng: LatLng? = null
    private var startName: String? = null
    private var endName: String? = null
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    /**
     * Lazy, so the first access must come after the view exists; the earliest use is in
     * onFirstVisibleToUser, after mMapView.onCreate.
     */
    private val aMap by lazy {
        mMapView.map
    }
    private val defaultZoom = 18f

    interface OnAddressChangeListener {
        fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String)
    }

    interface OnAreaChangeListener {
        fun outArea(type: Int, areaList: ArrayList<OpenArea>, latLng: LatLng, cityId: String)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.bundle = savedInstanceState
    }

    /**
     * One-time setup. mMapView.onCreate must run before aMap is touched, because the lazy map is
     * read straight after it. The city list and any unfinished order are requested at the end.
     */
    override fun onFirstVisibleToUser() {
        NettyClient.getInstance().addListener(this)
        // Paired with the unregister in onDestroy; the receiver refills mCities whenever the
        // refresh_cities action is broadcast.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcastReceiver, IntentFilter(".action.refresh_cities"))
        mMapView.onCreate(bundle)
        // Placeholder city until a location fix or a POI result replaces it.
        selectCity = getString(R.string.str_default_city)
        ViewCompat.setElevation(rl_title, requireActivity().dip(4).toFloat())
        aMap.let {
            it.uiSettings.isZoomControlsEnabled = false
            it.uiSettings.isRotateGesturesEnabled = false
            it.uiSettings.isTiltGesturesEnabled = false
            it.uiSettings.setZoomInByScreenCenter(true)
            it.uiSettings.isGestureScaleByMapCenter = true
            it.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        }
        tv_home_me.setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), UserInfoActivity::class.java))
        }
        tv_home_msg.setOnClickListener {
            checkLogin {
                requireActivity().startActivity(Intent(requireActivity(), MessageCenterActivity::class.java))
            }
        }
        tv_title.setOnClickListener { chooseOpenCity() }
        // While the map is being dragged the pin follows the centre on every frame; the POI lookup
        // runs only once, when the move finishes.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                if (isBackMode)
                    return
                if (isChangeMapBySelectAddress)
                    return
                cameraPosition?.target?.let {
                    drawPin(it)
                }
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                if (isBackMode)
                    return
                // The flag covers exactly one programmatic move: it is consumed here, so the next
                // user drag triggers getPoi again.
                if (isChangeMapBySelectAddress) {
                    isChangeMapBySelectAddress = false
                    return
                }
                cameraPosition?.target?.let {
                    getPoi(it)
                }
            }
        })
        tv_my_location.setOnClickListener({
            // Before a driver responds (callState 0 or 1) the button refits the route bounds; in
            // any later trip state, or outside back mode, it asks for a fresh location fix.
            if (isBackMode) {
                if (callState == 0 || callState == 1) {
                    changeMapBounds(startLatLng, endLatLng)
                } else {
                    requestLocation()
                }
            } else {
                requestLocation()
            }
        })
        tv_trip_alarm.setOnClickListener {
            requireContext().callPhone("110")
        }
        // Starts with the address-setting panel (type 0).
        changeFragment(0)
        (activity?.application as? CApplication)?.run {
            // The listener must be registered before startLocation, so the first fix reaches
            // onLocationChanged.
            this.addLocationListener(this@MainFragment)
            this.startLocation()
        }
        img_back.setOnClickListener {
            activity?.onBackPressed()
        }
        img_home_scan.setOnClickListener {
            // Camera permission is needed first. The scan result comes back under request code
            // REQUEST_SCAN_CODE and fills mDriverId.
            val disposable = RxPermissions(activity!!)
                    .request(Manifest.permission.CAMERA)
                    .subscribe({
                        if (it) {
                            startActivityForResult(Intent(requireActivity(), ActivityScanerCode::class.java), Const.REQUEST_SCAN_CODE)
                        }
                    })
            // Tied to the fragment through addTo, the same as the other subscriptions here.
            disposable.addTo(this)
        }
        getOpenCity()
        getServiceOrder()
    }

    private fun requestLocation() {
        // Both the runtime grant and checkPermissionByOps must pass before location restarts; if
        // either fails, a toast asks the user to turn on location permission.
        val disposable = RxPermissions(activity!!).request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe { aBoolean ->
                    if (aBoolean) {
                        //申请的权限全部允许
                        if (context != null && context!!.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            (activity?.application as? CApplication)?.startLocation()
                        } else {
                            Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                    }
                }
        disposable.addTo(this)
    }


    private fun getOpenCity() {
        // Fetches the open-city list that getPoi matches against; chooseOpenCity calls this again
        // when mCities is still empty.
        ApiEndpoints.apiService.post("common/cityList").applySchedulers().subscribe(CityListSubscriber(true, this, this, this@MainFragment))
    }


    private fun checkLogin(next: () -> Unit) {
        // A missing or empty userId counts as logged out: the login screen opens under request
        // code 0x0029 and next is not run. A successful login only reconnects the socket in
        // onActivityResult, so the user has to tap again.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 0x0029)
        } else {
            next()
        }

    }

    /**
     * Type 0 shows the address panel with title, location and alarm buttons. Type 1 shows the
     * call-car panel, and any other value shows the trip-wait panel; both hide the title and show
     * the back arrow. Each call builds a new fragment and replaces whatever sits in fl_bottom
     * under the tag "bottom".
     */
    private fun changeFragment(type: Int, bundle: Bundle? = null) {
        val fragment = when (type) {
            0 -> {
                tv_trip_alarm.show()
                tv_my_location.show()
                rl_title.show()
                img_back.hide()
                SetAddressFragment()
            }
            1 -> {
                rl_title.hide()
                tv_my_location.hide()
                img_back.show()
                tv_trip_alarm.hide()
                CallCarFragment()
            }
            else -> {
                tv_trip_alarm.hide()
                tv_my_location.hide()
                rl_title.hide()
                img_back.show()
                TripWaitFragment()
            }
        }
        // Arguments are attached only when given, so type 0 from resetUI gets a panel with no
        // arguments.
        if (bundle != null) {
            fragment.arguments = bundle
        }
        fragment.userVisibleHint = true
        childFragmentManager.beginTransaction().replace(R.id.fl_bottom, fragment, "bottom").commit()
    }


    private fun drawPin(latLng: LatLng) {
        // Only one pin exists at a time; it is removed and rebuilt on every camera frame, labelled
        // with the current startName, which may still be null.
        pinMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_here_pin, null)
        view.findViewById<TextView>(R.id.tv_content).text = startName
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(latLng)
        pinMarker = aMap.addMarker(options)
        pinMarker?.position = latLng
        pinMarker?.isClickable = false
    }

    private fun getNearbyDrivers(latLng: LatLng, cityId: String) {
        // Coordinates and city id are sent as string query parameters.
        val flowable = ApiEndpoints.apiService.get(
                "order/userOrder/nearDrivers", hashMapOf(
                "cityId" to cityId,
                "lat" to latLng.latitude.toString(),
                "lon" to latLng.longitude.toString()
        )
        )
        flowable.applySchedulers()
                .subscribe(NearbyDriversSubscriber(true, this, this@MainFragment, this))
    }

    internal fun drawNearbyDrivers(drivers: ArrayList<NearbyDriver>) {
        // Clearing first makes the map show only the latest driver list. A driver with a null
        // coordinate is placed at 0.0 on that axis. Afterwards the pin is raised above the car
        // icons.
        clearDriverMarkers()
        drivers.forEach {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
            options.position(LatLng(it.lat ?: 0.0, it.lon
                    ?: 0.0))
            options.anchor(0.5f, 0.75f)
            val marker = aMap.addMarker(options)
            marker.isClickable = false
            driversMarkers.add(marker)
        }
        // nearbyDrivers and driversMarkers are filled and cleared together, so they always hold
        // the same number of entries.
        nearbyDrivers.addAll(drivers)
        pinMarker?.setToTop()
    }

    private fun clearDriverMarkers() {
        nearbyDrivers.clear()
        driversMarkers.forEach {
            it.destroy()
        }
        driversMarkers.clear()
    }

    private fun moveMapToCity(city: String?) {
        // Looks the city name up with a district search on the io scheduler and centres the camera
        // on the first district returned; an empty or null result leaves the camera where it is.
        val search = DistrictSearch(context)
        val query = DistrictSearchQuery()
        query.keywords = city
        search.query = query
        Flowable.just(search).ioScheduler()
                .flatMap(DistrictFunction).applySchedulers()
                .subscribe(object : HttpSubscriber<DistrictResult>(this) {
                    override fun onNext(t: DistrictResult) {
                        t.district?.let {
                            if (it.isNotEmpty()) {
                                val center = it[0].center
                                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(center.latitude, center.longitude)))
                            }
                        }
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Unless isFirst was set, this block is skipped and only the message state and order
        // checks below run.
        if (isFirst) {
            isFirst = false
            if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(CApplication.lat, CApplication.lng)))
            } else {
                (activity?.application as? CApplication)?.startLocation()
            }
        }
        checkMsgState()
        // Skips the order refresh once an order is under way (callState 1 or more in back mode).
        // In back mode with callState 0, or outside back mode, the server is asked again for
        // unfinished orders.
        if (isBackMode) {
            if (callState >= 1) {
            } else {
                getServiceOrder()
            }
        } else {
            getServiceOrder()
        }
    }

    private fun checkMsgState() {
        // The message badge is hidden when logged out or in back mode; otherwise the server is
        // asked whether to show it.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            tv_msg_state.hide()
            return
        }
        if (isBackMode) {
            tv_msg_state.hide()
            return
        }
        val flowable = ApiEndpoints.apiService
                .post("message/isTip", mapOf(
                        "userId" to userId
                ).toRequestBody())
        flowable.applySchedulers().subscribe(MessageTipSubscriber(false, this, this, this, this@MainFragment))
    }

    private fun getServiceOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        // Cleared before every request, so no earlier order survives a refresh.
        unfinishedOrder = null
        val flowable = ApiEndpoints.apiService
                .post("home/getServiceOrderList", mapOf(
                        "userId" to userId
                ).toRequestBody())
        flowable.applySchedulers().subscribe(ServiceOrderSubscriber(false, this, this, this@MainFragment))
    }

    private fun getChatUnReadMsgCount() {
        if (isBackMode) {
            tv_msg_state.hide()
            return
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    fun getPoi(latLng: LatLng) {
        // The camera centres on the point first, then any running search is disposed. A late
        // result from an earlier point therefore cannot overwrite this one.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        searchDis?.let {
            if (!it.isDisposed)
                it.dispose()
        }
        drawPin(latLng)
        // Listeners get the point straight away, still under the previous startName. Iterating
        // over a copy lets a listener remove itself inside the callback.
        val listeners = arrayListOf<OnAddressChangeListener>()
        listeners.addAll(cameraChangeListeners)
        listeners.forEach {
            // City and id travel as comma-joined pairs; for example, selectCity "X" with adCode
            // "Y" gives "X,Y".
            it.onAddressChange(startName ?: "", latLng, "$selectCity,${CApplication.adCode}", "$selectCityId,${CApplication.cityCode}")
        }
        // Searches up to 10 POIs of the listed categories within 1000 m of the point, inside
        // selectCity.
        val query = PoiSearch.Query("", "150000|120000|100000|070000|060000|050000|010000", selectCity)
        query.pageSize = 10
        val poiSearch = PoiSearch(context, query)
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        val disposableSubscriber = object : DisposableSubscriber<PoiResult>() {
            override fun onComplete() {

            }

            override fun onNext(t: PoiResult?) {
                var name: String
                // selectCity is cleared before each result, so a result with no POIs leaves it
                // empty and the title keeps its old text.
                selectCity = ""
                var adCode = ""
                var cityCode = ""
                if (t?.pois.isNullOrEmpty()) {
                    name = "未知位置"
                } else {
                    // The first POI after sorting with PoiComparator gives the place name and the
                    // city, ad and city codes.
                    t!!.pois.sortWith(PoiComparator())
                    name = t.pois[0].title
                    selectCity = t.pois[0].cityName
                    adCode = t.pois[0].adCode
                    cityCode = t.pois[0].cityCode
                }
                this.log("--------定位点" + adCode)
                // A city matches when either name contains the other and both are non-empty; for
                // example, "AB" matches an open city named "A". Only the first match is used.
                val searchResult = mCities.filter {
                    val cityName = it.city ?: ""
                    (cityName.isNotEmpty() && selectCity.isNotEmpty()) && (cityName.contains(selectCity) || selectCity.contains(cityName))
                }


                var cityId = ""
                // Outside every open city the label becomes a prompt to set a start point, and
                // startName, startLatLng and the driver list are not updated. selectCityId becomes
                // empty.
                if (searchResult.isEmpty()) {
                    name = "请设置出发地点"
                } else {
                    startName = name
                    startLatLng = latLng
                    cityId = searchResult[0].id ?: ""
                    getNearbyDrivers(latLng, cityId)
                }

                selectCityId = cityId
                if (selectCity.isNotEmpty()) tv_title?.text = selectCity

                drawPin(latLng)
                // The second notice carries the resolved name and codes, replacing the provisional
                // one sent before the search.
                cameraChangeListeners.toList().forEach {
                    it.onAddressChange(name, latLng, "$selectCity,$adCode", "$cityId,$cityCode")
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }
        }

        // Kept so the next getPoi can dispose it; the same subscriber is also tied to the fragment
        // through addTo.
        searchDis = disposableSubscriber
        Flowable.just(query).ioScheduler()
                .flatMap(PoiSearchFunction(poiSearch)).applySchedulers()
                .subscribe(disposableSubscriber)
        disposableSubscriber.addTo(this)
    }

    fun chooseOpenCity() {
        // If the list is still empty, the fetch is restarted, yet the picker opens at once either
        // way.
        if (mCities.isEmpty()) {
            getOpenCity()
        }
        val dialog = CityPickerDialog()
        dialog.setCallback { position, city ->
            if (city != null && city.city != selectCity) {
                selectCity = city.city ?: ""
                tv_title.text = selectCity
                val sResult = mLocCity.isNotEmpty() && selectCity.isNotEmpty() && (mLocCity.contains(selectCity) || selectCity.contains(mLocCity)) //查询到的地址与定位到的地址类似
                if (sResult) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(CApplication.lat, CApplication.lng)))
                } else {
                    moveMapToCity(selectCity)
                }
            }
        }
        dialog.show(childFragmentManager, "scd")
    }

    /**
     * Replaced as a whole by broadcastReceiver; getPoi reads it to decide whether a point is in an
     * open city.
     */
    internal val mCities = ArrayList<City>()
    /**
     * City name from the last location fix, used only for the similarity check in chooseOpenCity.
     */
    private var mLocCity: String = ""
    private var selectCity: String = ""
    internal var selectCityId: String = ""

    fun onStartAddressChange(city: String, cityId: String, callOrderBody: CallOrderBody, type: Int = 1) {
        // The flag must be set before moveCamera, so the camera callbacks skip the pin redraw and
        // POI search that this method does itself. The title text is not changed here.
        isChangeMapBySelectAddress = true
        selectCity = city
        startLatLng = LatLng(callOrderBody.depLat, callOrderBody.depLon)
        startName = callOrderBody.depAddress
        aMap.let {
            it.moveCamera(CameraUpdateFactory.newLatLng(startLatLng))
            drawPin(startLatLng!!)
            getNearbyDrivers(startLatLng!!, cityId)
        }
    }

    fun onEndAddressSelected(callOrderBody: CallOrderBody) {
        // Start and end are copied from the order body, so the route and markers drawn next match
        // what is sent. A driver id from a scanned code is attached only when one exists.
        startLatLng = LatLng(callOrderBody.depLat, callOrderBody.depLon)
        startName = callOrderBody.depAddress

        endLatLng = LatLng(callOrderBody.destLat, callOrderBody.destLon)
        endName = callOrderBody.destAddress
        if (mDriverId.isNotEmpty()) {
            callOrderBody.driverId = mDriverId
        }
        onConfirmCall(callOrderBody)
    }

    private fun onConfirmCall(callOrderBody: CallOrderBody) {
        // The order of steps matters. The pin goes first, the route search starts asynchronously,
        // and back mode is set before the panel swap, so later camera moves don't redraw a pin.
        // Then nearby cars are removed, start and end markers are drawn, and the camera fits both
        // points.
        callState = 0
        pinMarker?.destroy()
        pinMarker = null
        routeSearch()
        changeBackMode()
        val bundle = Bundle()
        bundle.putSerializable("data", callOrderBody)
        changeFragment(1, bundle)
        clearDriverMarkers()
        drawStartMarker()
        drawEndMarker()
        changeMapBounds(startLatLng, endLatLng)
        pinMarker?.setToTop()
    }

    private fun routeSearch() {
        // A null end point falls back to coordinate 0.0 here.
        val startPoint = LatLonPoint(startLatLng?.latitude ?: 0.0, startLatLng?.longitude
                ?: 0.0)
        val endPoint = LatLonPoint(endLatLng?.latitude ?: 0.0, endLatLng?.longitude ?: 0.0)
        // A search still running for an earlier start and end is disposed, so only the newest
        // route is drawn. The first path returned is used.
        routeDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        val subscriber = object : HttpSubscriber<DriveRouteResult>(this@MainFragment) {
            override fun onNext(t: DriveRouteResult?) {
                super.onNext(t)
                t?.paths?.let {
                    if (it.isNotEmpty())
                        drawDriveOverlay(it[0], startPoint, endPoint)
                }

            }

            override fun onError(t: Throwable?) {
                super.onError(t)
            }
        }
        routeDisposable = subscriber
        ApiEndpoints.routeSearch(
                context!!,
                startPoint, endPoint)
                .subscribe(subscriber)
        subscriber.addTo(this@MainFragment)
    }

    private fun changeMapBounds(start: LatLng?, end: LatLng?) {
        // Fits both points with 100 dp padding around the bounds.
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(start)
        boundsBuilder.include(end)
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), requireActivity().dip(100)))
    }

    //绘制路线
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        // The new overlay is added before the old one is removed, and the field then points at the
        // new one. Before a driver responds (callState 0 or 1), the route width is set to 140 dp.
        val drivingRouteOverlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        drivingRouteOverlay.setNodeIconVisibility(false)
        drivingRouteOverlay.setVisible(false)
        drivingRouteOverlay.addToMap()
        this.drivingRouteOverlay?.removeFromMap()
        this.drivingRouteOverlay = drivingRouteOverlay
        if (callState == 0 || callState == 1) {
            this.drivingRouteOverlay?.setRouteWidth(requireActivity().dip(140))
        }
    }

    fun onWaitResponse(orderNo: String, orderId: String) {
        (activity?.application as? CApplication)?.addTripListener(this)
        this.orderId = orderId
        callState = 1
        val bundle = Bundle()
        bundle.putString("id", orderId)
        changeFragment(2, bundle)
    }

    private fun drawStartMarker() {
        // Both pins share one layout; the end marker swaps in its own image. Z-index 7 for start
        // against 8 for end keeps the end pin on top where they overlap.
        startMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        view.findViewById<TextView>(R.id.tv_content).text = startName
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(startLatLng)
        options.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(options)
        startMarker?.setZIndex(7f)
        startMarker?.isClickable = false
    }

    private fun drawEndMarker() {
        endMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        imageView.setImageResource(R.mipmap.pin_end)
        textView.text = endName
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(endLatLng)
        options.anchor(0.5f, 0.9f)
        endMarker = aMap.addMarker(options)
        endMarker?.setZIndex(8f)
        endMarker?.isClickable = false
    }

    private fun changeBackMode() {
        // Runs only on the first entry into back mode, so MainActivity.showActivity(false) is
        // called once per order.
        if (!isBackMode) {
            isBackMode = true
            (activity as? MainActivity)?.showActivity(false)
        }
    }

    fun onBackPressed() {
        // Pressing back anywhere in back mode drops the whole order view through resetUI.
        resetUI()
    }

    fun cancelOrder() {
        // Does nothing until onWaitResponse has stored an order id. Otherwise it shows a progress
        // dialog and asks the server for the cancel charge, with isCancelDriver set to "0".
        if (orderId.isEmpty()) {
            return
        }
        showDialog(null, false)
        val flowable = ApiEndpoints.apiService.post("order/userOrder/imputedCancelMoney", hashMapOf(
                "orderId" to orderId,
                "isCancelDriver" to "0"
        ).toRequestBody())


        flowable.applySchedulers().subscribe(CancelMoneySubscriber(true, this, this, this@MainFragment))
    }


    /**
     * Only RESULT_OK is handled: REQUEST_CANCEL resets the UI, 0x0029 (login) reconnects the socket,
     * REQUEST_SCAN_CODE stores the driver id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OrderDetailActivity.REQUEST_CANCEL) {
                resetUI()
            } else if (requestCode == 0x0029) {
                NettyClient.getInstance().reconnect()
            } else if (requestCode == Const.REQUEST_SCAN_CODE) {
                if (data != null) {
                    mDriverId = data.getStringExtra("data_driver_id") ?: ""
                }
            }
        }
    }

    override fun onDestroyView() {
        // The map is destroyed with the view. The listener removal is wrapped in try, so a missing
        // activity (activity!!) or a non-CApplication application (the cast) cannot crash
        // teardown.
        mMapView.onDestroy()
        super.onDestroyView()
        try {
            (activity!!.application as CApplication).run {
                removeLocationListener(this@MainFragment)
                removeTripListener(this@MainFragment)
            }
        } catch (ex: Exception) {

        }
    }

    override fun onLowMemory() {
        // MapView needs these lifecycle calls forwarded by hand.
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    internal fun refreshOrderStateUI(order: Order) {
        // Ignored outside back mode. Each known server state goes to the matching trip handler;
        // for example, state 5 calls onArriveStartAddress, which sets callState 3. State 3 repeats
        // the driver-response view but fetches no details, state 8 does nothing, and state 21
        // counts as a cancel with code 0.
        if (!isBackMode) {
            return
        }
        when (order.state) {
            3 -> {
                callState = 2
                aMap.run {
                    this.clear()
                    drawStartMarker()
                    this.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
                }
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

    override fun onDriverResponse(orderId: String) {
        // Once a driver responds, aMap.clear removes the route, end marker and cars. Then only the
        // start marker is redrawn, and the camera returns to it at default zoom. Order details are
        // fetched with type 1.
        callState = 2
        this.log("------------获取数据2")
        getOrderDetail(orderId, 1)
        aMap.run {
            this.clear()
            drawStartMarker()
            this.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
        }

    }

    override fun onArriveStartAddress(orderId: String) {
        // The callState values set by these handlers are 3 (arrived at start), 4 (heading to
        // start), 5 (trip started) and 6 (passenger in car).
        callState = 3
        drawStartMarker()
    }

    override fun onGoStartAddress(orderId: String) {
        callState = 4
        drivingRouteOverlay?.removeFromMap()
        startMarker?.destroy()
        startMarker = null
    }

    override fun startTrip(orderId: String) {
        // Once the trip starts the route and start marker are dropped, and only the destination
        // pin stays.
        callState = 5
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    override fun passengerInCar(orderId: String) {
        callState = 6
        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    override fun finishTrip(orderId: String) {
        // Details are fetched before the reset; resetUI does not touch the pending request.
        this.log("------------获取数据3")
        getOrderDetail(orderId, 1)
        resetUI()
    }

    override fun orderCanceled(orderId: String, code: Int) {
        // A cancel for another order, or one arriving after reset, is ignored.
        if (orderId == this.orderId && isBackMode) {
            showCanceledDialog(code)
        }
    }

    private fun showCanceledDialog(code: Int) {
        // Codes 120 and 220 get the "no driver took the order" text; any other code gets the
        // "driver cancelled" text.
        val msg = if (code == 120 || code == 220) {
            "暂无司机接单，系统已自动取消该订单！"
        } else {
            "司机已取消该订单！行程已结束!"
        }
        val dialog = ConfirmDialogFragment()
        // The dialog shows one button and cannot be dismissed, so the user has to confirm before
        // the screen resets.
        dialog.arguments = bundleOf("hideLeft" to true, "msg" to msg, "cancelable" to false)
        dialog.setCallback { which, _ ->
            if (which == 1) {
                resetUI()
            }
        }
        dialog.show(childFragmentManager, "cd")
    }

    private fun getOrderDetail(id: String, type: Int = 0) {

        // The type is passed through to OrderInfoSubscriber; the default is 0, and the trip
        // callbacks pass 1.
        val flowable = ApiEndpoints.apiService.post("order/userOrder/getOrderInfo", mapOf(
                "orderId" to id
        ).toRequestBody())
        flowable.applySchedulers().subscribe(OrderInfoSubscriber(true, this, this, this@MainFragment, type))
    }


    /**
     * Location stops after the first real fix, so each startLocation call yields one update. A
     * failed fix is skipped and locating goes on. In back mode the camera still moves but the city
     * and pin are left alone.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        // Failed fixes are ignored and locating keeps running.
        if (location == null || location.errorCode != 0) return
        val latLng = LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        (activity?.application as? CApplication)?.run {
            this.stopLocation()
            if (!isBackMode) {
                // Outside back mode a fix sets both the located and the selected city. The pin is
                // drawn at once, so it shows before the camera animation ends.
                mLocCity = location?.city ?: ""
                selectCity = mLocCity
                tv_title.text = mLocCity
                drawPin(latLng)
            }
        }
    }


    /**
     * The add methods skip duplicates and the remove methods act only on members, so each listener
     * is held at most once.
     */
    private val cameraChangeListeners = arrayListOf<OnAddressChangeListener>()
    private val areaChangeListeners = arrayListOf<OnAreaChangeListener>()

    fun addOnCameraChangeListener(l: OnAddressChangeListener) {
        if (!cameraChangeListeners.contains(l)) {
            cameraChangeListeners.add(l)
        }
    }

    fun addOnAreaChangeListener(l: OnAreaChangeListener) {
        if (!areaChangeListeners.contains(l)) {
            areaChangeListeners.add(l)
        }
    }

    fun removeOnCameraChangeListener(l: OnAddressChangeListener) {
        if (cameraChangeListeners.contains(l)) {
            cameraChangeListeners.remove(l)
        }
    }


    fun removeOnAreaChangeListener(l: OnAreaChangeListener) {
        if (areaChangeListeners.contains(l)) {
            areaChangeListeners.remove(l)
        }
    }

    private val nearbyDrivers = arrayListOf<NearbyDriver>()
    private val driversMarkers = arrayListOf<Marker>()


    override fun onConnectStateChanged(state: State?) {
        this.log(state)
        this.log("------------获取数据")
        // After a reconnect during an order, the order details are fetched again, so the screen
        // catches up on anything missed while offline.
        if (state == State.CONNECTED && isBackMode) {
            getOrderDetail(orderId)
        }
    }

    private var orderNo = ""
    /**
     * Set by onWaitResponse and cleared by resetUI; cancelOrder and orderCanceled both depend on
     * it.
     */
    internal var orderId = ""
    private var mdirectDriverId = ""
    private var mDriverId = ""
    /**
     * -1 means idle, 0 a route is shown, 1 waiting for a driver, 2 a driver has responded; higher
     * values are set by the trip handlers.
     */
    internal var callState = -1
    private var currentMode = 1
    private var needGoLocation = true

    private fun resetUI() {
        (activity?.application as? CApplication)?.run {
            removeTripListener(this@MainFragment)
        }
        aMap.clear()
        callState = -1
        orderNo = ""
        orderId = ""
        mdirectDriverId = ""
        mDriverId = ""
        isBackMode = false
        startMarker?.destroy()
        startMarker = null
        startLatLng = null
        startName = null

        endMarker?.destroy()
        endMarker = null

        smoothMarker?.stopMove()

        mDriverMarker?.destroy()
        mDriverMarker = null
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = null
        mPolyline?.remove()
        mPolyline = null

        endLatLng = null
        endName = null
        // A route search still running would otherwise redraw the old route after the reset.
        if (routeDisposable != null && !routeDisposable!!.isDisposed) {
            routeDisposable!!.dispose()
        }
        changeFragment(0)
        // The camera goes to the last known coordinates when both are non-zero; otherwise only the
        // zoom is restored.
        if (CApplication.lat != 0.0 && CApplication.lng != 0.0) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(CApplication.lat, CApplication.lng), defaultZoom))
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        }

        (activity?.application as? CApplication)?.startLocation()
        checkMsgState()
    }

    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // mCities is replaced only for this action and only when a "data" extra is
                // present; a null list in the extra clears it.
                if (intent?.action == ".action.refresh_cities") {
                    if (intent.hasExtra("data")) {
                        val data = intent.getParcelableArrayListExtra<City>("data")
                                ?: arrayListOf()
                        mCities.run {
                            this.clear()
                            this.addAll(data)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Mirrors the registrations in onFirstVisibleToUser, so neither the receiver nor the
        // socket listener outlives the fragment.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
        NettyClient.getInstance().removeListener(this@MainFragment)
        super.onDestroy()
    }

}
