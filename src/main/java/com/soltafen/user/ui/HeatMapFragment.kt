/*
 * Shows a ride order on an AMap map, with the departure, destination and selection-pin markers, an
 * animated driver car, the driving route, and tip text chosen by order.state. The map view is
 * created only on first visibility, using the bundle kept from onCreate, and every later lifecycle
 * call is passed on to mMapView. CApplication delivers location fixes and driver positions once
 * the fragment registers in onFirstVisibleToUser, and onDestroy unregisters it. Each driver
 * position triggers a route search and a marker animation, and each finished camera move starts a
 * POI search around the map centre. The flags isChangeMapBySelectAddress, type and locationType
 * switch one-time behaviour on and off, and every async subscription is bound to the fragment with
 * addTo.
 */
package com.soltafen.user.ui

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.tbruyelle.rxpermissions2.RxPermissions
import com.soltafen.user.application.CApplication
import com.soltafen.user.fragments.MainFragment.OnAddressChangeListener
import com.soltafen.user.fragments.MainFragment.OnAreaChangeListener
import com.soltafen.user.fragments.PoiSearchFunction
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.checkPermissionByOps
import com.soltafen.user.ui.common.listener.DriverLocationListener
import com.soltafen.user.ui.common.dialog.ShareTripDialog
import com.velrero.user.R
import cn.kt.baselib.fragment.BaseFragment
import cn.map.amaplib.overlay.DrivingRouteOverlay
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_heat_map.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.callPhone

/**
 * Expects its arguments to hold a serializable Order under "data"; order is read by nearly every
 * method, so the fragment cannot work without it.
 */
class HeatMapFragment : BaseFragment(), AMapLocationListener, DriverLocationListener {

    /**
     * Lazy, so mMapView.map is read on first use; the first use comes in onFirstVisibleToUser,
     * right after mMapView.onCreate.
     */
    private val aMap: AMap by lazy { mMapView.map }

    /**
     * The cast runs on first access, so missing arguments, or a "data" value that is not an Order,
     * throw at that point and not at construction.
     */
    private val order: Order by lazy { arguments?.getSerializable("data") as Order }

    /**
     * Slides the driver marker from its previous position to the new one; drawDriverLocation stops
     * it before replacing the marker.
     */
    private var smoothMarker: MovingPointOverlay? = null
    override fun contentViewId(): Int {
        return R.layout.fragment_heat_map
    }

    /**
     * Keeps savedInstanceState so that mMapView.onCreate can receive it later, in
     * onFirstVisibleToUser, and not in onCreate.
     */
    private var bundle: Bundle? = null

    private var mileCount = 0.00
    private var centerMarker: Marker? = null
    private var pinMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var mDriverMarker: Marker? = null
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    //为true时跳过下一次地图移动的处理
    private var isChangeMapBySelectAddress: Boolean = false
    /**
     * Holds the POI search now running, so the next getPoi can dispose it before starting another.
     */
    private var searchDis: DisposableSubscriber<PoiResult>? = null
    //区域变化监听
    private val areaChangeListeners = ArrayList<OnAreaChangeListener>()
    //地图变化监听
    private val cameraChangeListeners = ArrayList<OnAddressChangeListener>()
    //城市
    private var selectCity = ""
    private var selectCityId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    /**
     * Map setup is deferred to the first time the user sees the fragment; mMapView.onCreate runs
     * first because every aMap call below needs a created map view.
     */
    override fun onFirstVisibleToUser() {
        mMapView.onCreate(bundle)
        val application = activity?.application
        if (application is CApplication) {
            application.run {
                addLocationListener(this@HeatMapFragment)
                addDriverLocationListener(this@HeatMapFragment)
                startLocation()
            }
        }

        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)
        aMap.uiSettings.isScrollGesturesEnabled = true
        // Opens at zoom 15 on the position stored in CApplication before a fresh fix arrives; the
        // first good fix then pans the map, because type starts at 1.
        val latLng = LatLng(CApplication.lat, CApplication.lng)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        // While the map moves, the pin follows the centre; when the move ends, a POI search runs
        // at the new centre. If isChangeMapBySelectAddress is set, both callbacks skip the move,
        // and only the finish callback clears the flag, so exactly one move is ignored.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                if (isChangeMapBySelectAddress) {
                    isChangeMapBySelectAddress = false
                    return
                }
                cameraPosition?.target?.let {
                    getPoi(it)
                }

            }

            override fun onCameraChange(cameraPosition: CameraPosition?) {
                if (isChangeMapBySelectAddress) {
                    return
                }
                cameraPosition?.target?.let { drawPin(it) }
            }

        })

        //设置定位
        setMapIncon()

        // Location restarts only if the runtime grant succeeds and checkPermissionByOps also
        // passes; type is set back to 1 so that the next fix pans the camera again.
        tv_my_location.setOnClickListener {
            (RxPermissions(activity!!).request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe {
                        if (it && context != null && context!!.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            val locationApplication = activity?.application
                            if (locationApplication is CApplication) {
                                type = 1
                                locationApplication.startLocation()//开始定位
                            }
                        } else {
                            Toast.makeText(requireActivity(), "请先开启定位权限", Toast.LENGTH_SHORT).show()
                        }
                    }).addTo(this)
        }
        tv_trip_alarm.setOnClickListener {
            alarmCall()
        }
        text_trip_alarm.setOnClickListener {
            alarmCall()
        }
        img_call_driver.setOnClickListener {
            // Dials only when the driver info has a non-empty phone number; otherwise the tap does
            // nothing.
            if (null != order.driverInfo && null != order.driverInfo?.phone && order.driverInfo?.phone?.isNotEmpty()!!) {
                requireContext().callPhone(order.driverInfo?.phone)
            }
        }
        text_trip_share.setOnClickListener {
            val shareDialog = ShareTripDialog()
            // The share dialog receives the order id, the whole order, and a type of 0.
            shareDialog.withArguments("id" to order.orderId, "data" to order, "type" to 0)
            shareDialog.show(childFragmentManager, "std")
        }
        text_trip_cancel.setOnClickListener {
            // Cancelling is handled by the host activity, and only when that host is an
            // OrderDetailActivity.
            if (activity is OrderDetailActivity) {
                (activity as OrderDetailActivity).cancelOrder()
            }
        }

        // Draws the markers, camera and tip text for the order's state at the moment the fragment
        // is first shown.
        refreshUI()
    }

    /**
     * Moves the pin to the point, then searches for up to 10 POIs within 1000 metres of it,
     * filtered by the fixed category list and selectCity, with an empty keyword.
     */
    private fun getPoi(latLng: LatLng) {
        // An earlier search still running is disposed, so its late result cannot move the pin back.
        searchDis?.dispose()
        drawPin(latLng)
        val dis = ArrayList(areaChangeListeners)
        val query = PoiSearch.Query("", "150000|120000|100000|070000|060000|050000|010000", selectCity)
        query.pageSize = 10
        val search = PoiSearch(context, query)
        search.setBound(PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000))
        searchDis = object : DisposableSubscriber<PoiResult>() {
            override fun onNext(t: PoiResult) {
                drawPin(latLng)
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {
            }
        }

        // The search runs on the IO scheduler through PoiSearchFunction, and results are delivered
        // on the main thread, because onNext touches the map.
        val rxSearch = Flowable.just(query).ioScheduler()
                        .flatMap(PoiSearchFunction(search)).mainScheduler()
        rxSearch.subscribe(searchDis!!)
        // The subscription is tied to this fragment's lifecycle through addTo.
        searchDis?.let { it.addTo(this) }
    }

    /**
     * Removes the driver marker and redraws the other markers for order.state. States 3 to 5
     * centre on the departure point and hide the destination; 2 and 6 frame both points; 7 only
     * redraws the destination. Any other state changes only the driver panel.
     */
    private fun refreshUI() {
        mDriverMarker?.remove()
        when (order.state) {
            2 -> {
                drawStartMarker()
                drawEndMarker()
                changeMapBounds()
            }
            3 -> {
                drawStartMarker()
                tv_home_tip.text = "等待司机出发前往预约地点"
                // Missing departure coordinates become 0.0, so the camera moves to 0,0 in that
                // case.
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            4 -> {
                drawStartMarker()
                tv_home_tip.text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            5 -> {
                drawStartMarker()
                tv_home_tip.text = "司机已到达约定地点"
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)))
                endMarker?.remove()
            }
            6 -> {
                tv_home_tip.text = "您已上车，等待司机出发"
                // In state 6 the passenger is aboard, so the route to the pickup point is cleared;
                // the next driver update in this state draws the route to the destination.
                drivingRouteOverlay?.removeFromMap()
                drivingRouteOverlay = null
                drawEndMarker()
                changeMapBounds()
            }
            7 -> {
                tv_home_tip.text = "距离目的地还有0.0公里，预计行驶0分钟"
                drawEndMarker()
            }
        }
        refreshDriverInfo()
    }

    /**
     * Fills the driver panel from order.driverInfo: the order count gets a "单" suffix, and the car
     * line joins colour, "·", brand and model.
     */
    private fun refreshDriverInfo() {
        headView.setImageURI(order.driverInfo?.avatar)
        text_car_num.text = order.driverInfo?.vehicleNo
        tv_driver_name.text = order.driverInfo?.driverName
        tv_driver_order_count.text = order.driverInfo?.orderCount.toString() + "单"
        // Rounds the average score to one decimal place, so 4.86 becomes "4.9".
        tv_driver_grade.text = String.format("%.1f", order.driverInfo?.avgServiceScore)
        text_car_type.text = order.serviceModuleName

        tv_car_flag.text = order.serviceName
        tv_driver_car.text = order.driverInfo?.vehicleColor + "·" + order.driverInfo?.brand + order.driverInfo?.model
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()

    }

    /**
     * Renders view_map_pin with the departure address into a bitmap icon. The 0.5, 0.9 anchor puts
     * a point near the bottom centre on the coordinate, and zIndex 7 keeps this marker under the
     * destination marker at 8.
     */
    private fun drawStartMarker() {
        startMarker?.remove()
        val option = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        view.findViewById<TextView>(R.id.tv_content).text = order.depAddress
        option.icon(BitmapDescriptorFactory.fromView(view))
        option.position(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        option.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(option)
        startMarker?.zIndex = 7F
    }

    private fun drawEndMarker() {
        endMarker?.remove()
        val option = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)
        // Changes the pin image to pin_end so that the destination looks different from the
        // departure marker, which uses the same layout.
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.mipmap.pin_end)
        textView.text = order.destAddress
        option.icon(BitmapDescriptorFactory.fromView(view))
        option.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        option.anchor(0.5f, 0.9f)
        endMarker = aMap.addMarker(option)
        endMarker?.zIndex = 8f
    }

    /**
     * Keeps at most one selection pin by removing the previous one, and makes it unclickable so
     * that taps go to the map.
     */
    private fun drawPin(latLng: LatLng) {
        pinMarker?.remove()
        val option = MarkerOptions()
        option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_choose_map))
        option.position(latLng)
        pinMarker = aMap.addMarker(option)
        pinMarker?.position = latLng
        pinMarker?.isClickable = false
    }

    /**
     * Animates the camera to fit both departure and destination with 100dp of padding, which dip
     * converts to pixels for the current screen.
     */
    private fun changeMapBounds() {
        val builder = LatLngBounds.Builder()
        builder.include(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        builder.include(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        val bounds = builder.build()
        val update = CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(100))
        aMap.animateCamera(update)

    }

    /**
     * Adds the new route before removing the old one, so a route stays on screen throughout the
     * swap; the route is drawn as one colour with no node icons.
     */
    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val overlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        overlay.setNodeIconVisibility(false)
        overlay.setIsColorfulline(false)
        overlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = overlay
    }

    /**
     * Dials a fixed number through the shared callPhone helper.
     */
    private fun alarmCall() {
        requireContext().callPhone("110")
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    /**
     * The map view is destroyed while the fragment's view still exists, before
     * super.onDestroyView.
     */
    override fun onDestroyView() {
        mMapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * Removes the two listeners that onFirstVisibleToUser registered on CApplication.
     */
    override fun onDestroy() {
        super.onDestroy()
        val application = activity?.application
        if (application is CApplication) {
            application.run {
                removeLocationListener(this@HeatMapFragment)
                removeDriverLocationListener(this@HeatMapFragment)
            }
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


    //为1时下一次定位把地图移到当前位置
    private var type = 1

    /**
     * Two one-time switches act on a good fix. When type is 1, the camera pans to the fix and type
     * becomes 2, so later fixes leave the camera alone until the location button resets type. When
     * locationType is 1, the pin is drawn at the fix once; nothing in this class sets it back to
     * 1.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        // A failed fix is skipped, so it neither pans to 0,0 nor uses up the pan and the pin.
        if (location == null || location.errorCode != 0) return
        val currentLatLng = LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
        if (type == 1) {
            type = 2
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
        }
        if (locationType == 1) {
            locationType = 2
            drawPin(currentLatLng)
        }
    }

    //为1时下一次定位在当前位置画选点图标
    private var locationType = 1
    /**
     * Listeners are added at most once because of the contains check, and removal is a no-op for a
     * listener that was never added.
     */
    fun addOnCameraChangeListener(l: OnAddressChangeListener) {
        if (!cameraChangeListeners.contains(l)) cameraChangeListeners.add(l)
    }

    fun addOnAreaChangeListener(l: OnAreaChangeListener) {
        if (!areaChangeListeners.contains(l)) areaChangeListeners.add(l)
    }

    fun removeOnCameraChangeListener(l: OnAddressChangeListener) {
        if (cameraChangeListeners.contains(l)) cameraChangeListeners.remove(l)
    }

    fun removeOnAreaChangeListener(l: OnAreaChangeListener) {
        if (areaChangeListeners.contains(l)) areaChangeListeners.remove(l)
    }

    /**
     * Replaces the default my-location dot with ic_map_center and a fully transparent accuracy
     * circle, then turns on the my-location layer so that it appears.
     */
    private fun setMapIncon() {
        // 自定义系统定位蓝点
        val myLocationStyle = MyLocationStyle()
        // 自定义定位蓝点图标
        myLocationStyle.myLocationType(5)
        val bd = BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_center)
        myLocationStyle.myLocationIcon(bd)
        myLocationStyle.strokeColor(Color.TRANSPARENT)// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0))// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1f)// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle)
        aMap.isMyLocationEnabled = true// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
    }

    /**
     * Replaces any previous centre marker, makes the new one unclickable, and raises it above the
     * other markers with setToTop.
     */
    private fun drawCenter(latLng: LatLng) {
        centerMarker?.remove()
        val option = MarkerOptions()
        option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_center))
        option.position(latLng)
        centerMarker = aMap.addMarker(option)
        centerMarker?.position = latLng
        centerMarker?.isClickable = false
        centerMarker?.setToTop()
    }

    /**
     * 司机位置移动
     */
    override fun onDriverLocationChange(json: JSONObject) {
        // Missing "lat" or "lon" keys default to 0.0, so the car is drawn at 0,0 in that case.
        val driverLat = json.optDouble("lat", 0.00)
        val driverLon = json.optDouble("lon", 0.00)
        // State 4 routes the driver to the pickup point, while states 6 and 7 route to the
        // destination; state 7 also stores the reported addUpMeter. Whatever the state, the car
        // marker is redrawn.
        when (order.state) {
            4, 6 -> {
                routePath(LatLonPoint(driverLat, driverLon))
            }
            7 -> {
                routePath(LatLonPoint(driverLat, driverLon))
                mileCount = json.optDouble("addUpMeter", 0.00)
            }
        }
        drawDriverLocation(LatLng(driverLat, driverLon))
    }

    /**
     * 司机当前位置
     */
    private fun drawDriverLocation(driverLatLng: LatLng) {
        // Records the old car position, if any, plus the new one, then replaces the marker at the
        // new position. Only when an old position exists does the overlay animate between the two
        // points. So the first update just places the car, and each later one slides it from A to
        // B.
        val state = order.state
        val moveList = ArrayList<LatLng>()
        if (null != mDriverMarker) {
            moveList.add(mDriverMarker!!.position)
        }
        moveList.add(driverLatLng)

        smoothMarker?.stopMove()
        mDriverMarker?.destroy()

        val option = MarkerOptions()
        option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
        option.position(driverLatLng)
        // In state 7 the car icon is anchored at its centre and the camera follows it; in other
        // states the anchor sits lower, at 0.75.
        if (state != 7) {
            option.anchor(0.5f, 0.75f)
        } else {
            option.anchor(0.5f, 0.5f)
        }
        mDriverMarker = aMap.addMarker(option)
        mDriverMarker?.isClickable = false
        if (state == 7) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(driverLatLng))
        }
        if (moveList.size > 1) {
            smoothMarker = MovingPointOverlay(aMap, mDriverMarker)
            smoothMarker!!.setPoints(moveList)
            // Each slide is given a total duration of 2; a new update stops any slide still
            // running before it starts.
            smoothMarker!!.setTotalDuration(2)
            smoothMarker!!.startSmoothMove()
        }
    }

    /**
     * Finds a driving route from the driver to the pickup point in state 4, or to the destination
     * in any other state, and uses the first path for the tip text and the overlay.
     */
    private fun routePath(driverLocation: LatLonPoint) {
        val state = order.state
        val to = when (state) {
            4 -> {
                //行程开始前，司机去往上车地点
                LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            }
            else -> {
                LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
            }
        }

        val subscriber = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onNext(t: DriveRouteResult) {
                // An empty result leaves the tip text and the existing route unchanged.
                if (null == t.paths || t.paths.isEmpty()) {
                    return
                }
                val path = t.paths[0]

                val distance = path.distance
                val duration = path.duration

                // Metres become kilometres and seconds become whole minutes; for example, 2350 m
                // and 610 s show as 2.4 and 10.
                when (order.state) {
                    4 -> {
                        tv_home_tip.text = String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000f, duration / 60)
                    }
                    else -> {
                        tv_home_tip.text = String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000f, duration / 60)
                    }
                }
                // Draws the route from the driver's position to the chosen target, replacing any
                // route already on the map.
                drawDriveOverlay(path, driverLocation, to)
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {
            }

        }
        // The subscription is tied to the fragment through addTo, so results arriving after
        // destruction are dropped.
        ApiEndpoints.routeSearch(context!!, driverLocation, to).subscribe(subscriber)
        subscriber.addTo(this)
    }


}
