/*
 * Gathers the start and end of a trip in one body and hands it on to the calling screen. The start
 * can come from the intent or from a picker. The end is allowed only after a start has a city id.
 * The mode chooses which pickers open and which request codes return: express uses
 * SelectAddressActivity, special line uses the line screens. Each chosen end starts
 * OrderServiceMainActivity at once with the body as it is then.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.amap.api.maps.model.LatLng
import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.ui.special_line.SelectEndAddressActivity
import com.soltafen.user.ui.special_line.SelectStartAddressActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_order_service.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 立即用车：快车或城际专线的出发地与目的地，选好目的地后进入OrderServiceMainActivity叫车。
 * Express addresses come from SelectAddressActivity, special-line points from the special_line
 * screens, which also give the service line.
 */
class OrderServiceActivity : TitleActivity() {

    /**
     * One body serves both modes. Switching mode keeps the start; an express end clears
     * serviceLineId, and a line end sets it.
     */
    private val body = CallOrderBody()
    /**
     * Only shown in, and passed to, the pickers; the body keeps the city id instead.
     */
    private var startCity = ""
    private var isLine = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_service)
        title = "立即用车"
        intent.readCallStart(body, ::setStart)
        // Express is the mode when the screen opens, which matches isLine being false.
        tv_express.isSelected = true
        tv_express.setOnClickListener { changeMode(false) }
        tv_line.setOnClickListener { changeMode(true) }
        tv_start_address.setOnClickListener {
            if (isLine) {
                // Both pickers get the current start city so they can open near it.
                startActivityForResult<SelectStartAddressActivity>(20, "cid" to body.depCityId, "cname" to startCity)
            } else {
                startActivityForResult<SelectAddressActivity>(10, "type" to 0, "endCityId" to body.depCityId, "endCity" to startCity)
            }
        }
        tv_end_address.setOnClickListener {
            // Example: with no start city id, tapping the end only shows a toast.
            if (body.depCityId.isEmpty()) {
                Toast.makeText(this, "请先选择出发地址", Toast.LENGTH_SHORT).show()
            } else if (isLine) {
                // The line end picker needs the start city and start position to list the matching
                // lines.
                startActivityForResult<SelectEndAddressActivity>(21, "sid" to body.depCityId,
                        "startLatLng" to LatLng(body.depLat, body.depLon))
            } else {
                startActivityForResult<SelectAddressActivity>(1, "type" to 1, "endCityId" to body.depCityId, "endCity" to startCity)
            }
        }
    }

    private fun changeMode(line: Boolean) {
        isLine = line
        tv_express.isSelected = !line
        tv_line.isSelected = line
        // Only the label is reset. The body's old destination stays until a new end is chosen, and
        // only that starts the next screen.
        tv_end_address.setText(R.string.where_to_go)
    }

    private fun setStart(name: String, latLng: LatLng, city: String, cityId: String) {
        body.depAddress = name
        body.depLat = latLng.latitude
        body.depLon = latLng.longitude
        body.depCityId = cityId
        // Reset for every start. A special-line start then sets its own value after this call.
        body.isDepPoint = "0"
        startCity = city
        tv_start_address.text = name
    }

    private fun setEnd(name: String, latLng: LatLng, cityId: String) {
        body.destAddress = name
        body.destLat = latLng.latitude
        body.destLon = latLng.longitude
        body.destCityId = cityId
        tv_end_address.text = name
        // The body goes into the intent as a serializable extra. This screen stays open, so going
        // back allows a new choice.
        startActivity<OrderServiceMainActivity>("data_call_body" to body)
    }

    // 快车出发地(10)、目的地(1)，专线上车点(20)、下车点(21)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or one with no data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            10 -> {
                // A missing position becomes 0,0, so the start is still set with a name and a city
                // id.
                setStart(data.getStringExtra("name") ?: "", data.getParcelableExtra("latLng") ?: LatLng(0.0, 0.0),
                        data.getStringExtra("city") ?: "", data.getStringExtra("cityId") ?: "")
                // Only the express start picker supplies a city code.
                body.cityCode = data.getStringExtra("code") ?: ""
            }
            1 -> {
                // Cleared so that CallCarFragment treats this order as express and uses the ec
                // paths.
                body.serviceLineId = ""
                setEnd(data.getStringExtra("name") ?: "", data.getParcelableExtra("latLng") ?: LatLng(0.0, 0.0),
                        data.getStringExtra("cityId") ?: "")
            }
            20 -> {
                setStart(data.getStringExtra("address") ?: "", LatLng(data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lng", 0.0)),
                        data.getStringExtra("city") ?: "", data.getStringExtra("cityId") ?: "")
                // Read after setStart, because setStart resets it to "0".
                body.isDepPoint = data.getStringExtra("isDepPoint") ?: "0"
            }
            21 -> {
                // Set before setEnd, because setEnd starts the next screen with the body as it is
                // at that moment.
                body.serviceLineId = data.getStringExtra("lineId") ?: ""
                body.isDestPoint = data.getStringExtra("isDestPoint") ?: "0"
                setEnd(data.getStringExtra("name") ?: "", data.getParcelableExtra("latLng") ?: LatLng(0.0, 0.0),
                        data.getStringExtra("cityId") ?: "")
            }
        }
    }
}

/**
 * Takes the pickup that the home panel passed on, and its city codes, into [body]. Same rule as the home panel:
 * no city or a placeholder name means no start yet.
 */
internal fun Intent.readCallStart(body: CallOrderBody, setStart: (String, LatLng, String, String) -> Unit) {
    val startName = getStringExtra("startName") ?: ""
    val startCityId = getStringExtra("startCityId") ?: ""
    val latLng = getParcelableExtra<LatLng>("startLatLng")
    // Example: a name of "..." or an empty city id sets no start. The city codes below are still
    // taken.
    if (latLng != null && startCityId.isNotEmpty() && startName != "请设置出发地点" && startName != "...") {
        setStart(startName, latLng, getStringExtra("startCity") ?: "", startCityId)
    }
    // Always copied, even when no start was set; missing extras become "".
    body.cityCode = getStringExtra("startCode") ?: ""
    body.nowCode = getStringExtra("nowCode") ?: ""
}
