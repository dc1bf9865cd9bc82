/*
 * Lets the user set a departure point and a destination on the home screen, then start an order
 * for themselves or for someone else. The departure point comes from two places: the parent
 * MainFragment's map-drag callback, onAddressChange, or the address-picker result (request 10),
 * which is passed through onAddressChange as well. Both routes store it in the fields and in the
 * shared callOrderBody. Destination (request 1) and call-for-another (request 2) results update
 * callOrderBody and pass it to MainFragment. On first visibility the fragment wires its clicks,
 * registers with the parent, then asks for location permission; onDestroy unregisters it.
 */
package com.soltafen.user.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import com.amap.api.maps.model.LatLng
import com.tbruyelle.rxpermissions2.RxPermissions
import com.soltafen.user.application.CApplication
import com.soltafen.user.fragments.MainFragment
import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.response.checkPermissionByOps
import com.soltafen.user.ui.common.Call4OtherActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.fragment_set_address.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * 首页设置出发地与目的地的fragment，text_home_order点击立即用车，
 * text_home_other点击为他人叫车
 */
class SetAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {

    /**
     * Holds the departure text; the destination click treats the placeholders "请设置出发地点" and "..."
     * as not set.
     */
    private var startName: String? = null
    private var startLatLng: LatLng? = null
    /**
     * One instance lives for the whole fragment. Each result changes its fields in place, and the
     * same object goes to MainFragment, so a field that is not overwritten keeps its earlier
     * value.
     */
    private val callOrderBody by lazy { CallOrderBody() }
    private var noLocationPermission = false
    /**
     * These start as empty strings, so the destination click is blocked until a departure with a
     * city id has been set.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""
    /**
     * cityCode is the part after the comma in onAddressChange's cityId; nowCode is the part after
     * the comma in its cityName.
     */
    private var cityCode: String? = ""
    private var nowCode: String? = ""

    override fun contentViewId() = R.layout.fragment_set_address

    override fun onFirstVisibleToUser() {
        tv_end_address.setOnClickListener {
            // Example: with startCityId "" or startName "...", only the toast shows and no picker
            // opens.
            if (startCityId.isNullOrEmpty() || startName == "请设置出发地点" || startName == "...") {
                Toast.makeText(requireActivity(), "请先选择出发地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                //选择目的地
                startActivityForResult(
                        requireActivity().intentFor<SelectAddressActivity>(
                                "type" to 1,
                                "endCityId" to startCityId,
                                "endCity" to startCity),
                        1)
            }
        }
        // No departure check here, because this click is how the departure gets set; the result
        // returns under request code 10.
        tv_start_address.setOnClickListener {
            //仅选择地点
            startActivityForResult(
                    requireActivity().intentFor<SelectAddressActivity>(
                            "type" to 0,
                            "endCityId" to startCityId,
                            "endCity" to startCity),
                    10)
        }
        // Starts the order screen without a result and without checks, so any of these extras may
        // still be null or empty.
        text_home_order.setOnClickListener {
            //立即用车
            requireActivity().startActivity<OrderServiceActivity>(
                    "startName" to startName,
                    "startLatLng" to startLatLng,
                    "startCity" to startCity,
                    "startCityId" to startCityId,
                    "startCode" to cityCode,
                    "nowCode" to nowCode)
        }
        // Request code 2; the returned body overwrites both departure and destination fields.
        text_home_other.setOnClickListener {
            //为他人叫车
            startActivityForResult(
                    requireActivity().intentFor<Call4OtherActivity>(
                            "type" to 0,
                            "startName" to startName,
                            "startLatLng" to startLatLng,
                            "startCity" to startCity,
                            "startCityId" to startCityId,
                            "startCode" to cityCode,
                            "nowCode" to nowCode),
                    2)
        }

        // Registers only when the parent is a MainFragment; otherwise no map-drag updates arrive
        // and the departure can only be set through the picker.
        if (parentFragment is MainFragment) {
            (parentFragment as MainFragment).addOnCameraChangeListener(this)//地图滑动系列状态改变监听
        }
        checkPermission()
    }

    /**
     * 拖动地图获取当前中心位置的回调，将其设置为出发地。
     * cityName格式为"城市名,nowCode"，cityId格式为"城市id,cityCode"
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String) {
        startName = address
        tv_start_address.text = address
        startLatLng = latLng
        // cityName and cityId must each contain a comma, or cityNameParts[1] throws; for "A,B" the city
        // gets "A" and the code gets "B".
        val cityNameParts = cityName.split(",")
        startCity = cityNameParts[0]
        nowCode = cityNameParts[1]
        val cityIdParts = cityId.split(",")
        startCityId = cityIdParts[0]
        cityCode = cityIdParts[1]
        // Mirrors the departure into callOrderBody; null city values are stored as "".
        callOrderBody.depAddress = address
        callOrderBody.depLat = latLng.latitude
        callOrderBody.depLon = latLng.longitude
        callOrderBody.depCityId = startCityId ?: ""
        callOrderBody.cityCode = cityCode ?: ""
        callOrderBody.nowCode = nowCode ?: ""
    }

    /**
     * 定位权限
     */
    private fun checkPermission() {
        // activity!! throws if the fragment is detached. addTo ties the subscription to this
        // fragment's disposables.
        RxPermissions(
                activity!!)
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION).applySchedulers()
                .subscribe {
                    if (it.granted) {
                        // Even with the runtime grant, this second check can still report a
                        // denial, which is treated the same as a refusal.
                        if (context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                            noLocationPermission = false
                        } else {
                            noLocationPermission = true
                            tv_start_address.text = "无定位权限，请设置出发地点"
                        }
                    } else {
                        noLocationPermission = true
                        tv_start_address.text = "无定位权限，请设置出发地点"
                    }
                }.let { it.addTo(this) }
    }

    //选择目的地(1)、为他人叫车(2)及选择出发地点(10)界面的返回结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 1 && data != null) {
            val addressName = data.getStringExtra("name") ?: ""
            val cityId = data.getStringExtra("cityId") ?: ""
            // A missing latLng becomes 0,0 rather than being rejected.
            val latLng = data.getParcelableExtra<LatLng>("latLng") ?: LatLng(0.0, 0.0)
            callOrderBody.destAddress = addressName
            callOrderBody.destLat = latLng.latitude
            callOrderBody.destLon = latLng.longitude
            callOrderBody.destCityId = cityId
            if (parentFragment is MainFragment) {
                (parentFragment as MainFragment).onEndAddressSelected(callOrderBody)
            }
        } else if (requestCode == 2 && data != null) {
            // The cast throws if the extra is missing or of another type. Only the listed fields
            // are copied, so the rest of callOrderBody keeps its values.
            val callBean = data.getSerializableExtra("data_call_body") as CallOrderBody
            callOrderBody.depAddress = callBean.depAddress
            callOrderBody.depLat = callBean.depLat
            callOrderBody.depLon = callBean.depLon
            callOrderBody.depCityId = callBean.depCityId
            callOrderBody.destAddress = callBean.destAddress
            callOrderBody.destLat = callBean.destLat
            callOrderBody.destLon = callBean.destLon
            callOrderBody.destCityId = callBean.destCityId
            callOrderBody.linkman = callBean.linkman
            callOrderBody.linkphone = callBean.linkphone
            callOrderBody.isBooking = callBean.isBooking
            callOrderBody.ridingTimeShow = callBean.ridingTimeShow
            callOrderBody.ridingTime = callBean.ridingTime
            callOrderBody.cityCode = callBean.cityCode
            callOrderBody.nowCode = callBean.nowCode
            if (parentFragment is MainFragment) {
                (parentFragment as MainFragment).onEndAddressSelected(callOrderBody)
            }
        } else if (requestCode == 10 && data != null) {
            // Missing extras default to "", which makes onAddressChange store an empty city id and
            // block the destination click.
            val addressName = data.getStringExtra("name") ?: ""
            val city = data.getStringExtra("city") ?: ""
            val cityId = data.getStringExtra("cityId") ?: ""
            val latLng = data.getParcelableExtra<LatLng>("latLng") ?: LatLng(0.0, 0.0)
            val code = data.getStringExtra("code") ?: ""
            // Rebuilds the "city,nowCode" and "cityId,code" strings so onAddressChange can parse
            // them like a map-drag callback; nowCode comes from CApplication.adCode
            // rather than from the result.
            onAddressChange(addressName, latLng, "$city,${CApplication.adCode}", "$cityId,$code")
            callOrderBody.depAddress = addressName
            callOrderBody.depLat = latLng.latitude
            callOrderBody.depLon = latLng.longitude
            callOrderBody.depCityId = cityId
            callOrderBody.cityCode = code
            // The city and city id are also passed separately, along with the updated body.
            if (parentFragment is MainFragment) {
                (parentFragment as MainFragment).onStartAddressChange(city, cityId, callOrderBody)
            }
        }
    }

    /**
     * Unregisters before super.onDestroy so the parent no longer calls onAddressChange on this
     * fragment's views.
     */
    override fun onDestroy() {
        if (parentFragment is MainFragment) {
            (parentFragment as MainFragment).removeOnCameraChangeListener(this)
        }
        super.onDestroy()
    }

    override fun useImmersionBar() = false

}
