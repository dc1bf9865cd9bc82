/*
 * Lets the user find a vehicle by plate number and returns the picked CarInfo to the calling
 * screen. Typed text is debounced and searched automatically once it reaches seven characters,
 * while the keyboard search action and tvSearch search any non-blank text behind a non-cancelable
 * dialog. Every search goes through search(), which replaces the shared cars list and refreshes
 * the RecyclerView. Tapping a row sets RESULT_OK with the car under the "data" extra and finishes.
 */
package com.soltafen.user.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.applySchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.soltafen.user.models.CarInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.taxi.adapter.CarListAdapter
import com.velrero.user.R
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_choose_taxi.*

class ChooseTaxiActivity : TitleActivity() {

    // Handed to the adapter, and item clicks index it by position, so each change to it is
    // followed by notifyDataSetChanged.
    private val cars = ArrayList<CarInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_taxi)

        setTitle("预约车辆")

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        val adapter = CarListAdapter(cars)
        mRecyclerView.adapter = adapter

        adapter.setOnItemClickListener { _, position ->
            val carInfo = cars[position]
            val intent = Intent()
            // putExtra with an object only compiles for Serializable or Parcelable types, so
            // CarInfo is one of these.
            intent.putExtra("data", carInfo)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // after-text-change events, skipping the initial value
        val disposable = RxTextView.afterTextChangeEvents(etContent).skipInitialValue().debounce(500, TimeUnit.MILLISECONDS).applySchedulers().subscribe {
            // Because of the 500 ms debounce, only the text present after typing pauses arrives
            // here, so seven quick keystrokes fire one search, not seven.
            val s = it.editable()
            if (s.isNullOrEmpty()) {
                tvClear.hide()
                // 自动清空
                cars.clear()
                mRecyclerView.adapter?.notifyDataSetChanged()
            } else {
                tvClear.show()
                // With six characters the list is cleared. With seven or more a search runs, with
                // no dialog, unlike the explicit search paths.
                if (s.length >= 7) {
                    search(s.toString())
                } else {
                    // 小于7位时也清空
                    cars.clear()
                    mRecyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }
        disposable.addTo(this)


        // Every editor action returns true and is consumed, and only IME_ACTION_SEARCH triggers a
        // search.
        etContent.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimming makes whitespace-only input count as empty. This path has no
                // seven-character minimum.
                val key = etContent.text.toString().trim()
                if (key.isEmpty()) {
                    Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
                    return@setOnEditorActionListener true
                }
                showDialog(canCancel = false)
                search(key)
            }
            true
        }

        tvClear.setOnClickListener {
            // The text watcher will also see this change after its debounce, but the list is
            // cleared here right away so it does not wait 500 ms.
            etContent.text.clear()
            // 自动清空
            cars.clear()
            mRecyclerView.adapter?.notifyDataSetChanged()
        }
        tvSearch.setOnClickListener {
            val key = etContent.text.toString().trim()
            if (key.isEmpty()) {
                Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showDialog(canCancel = false)
            search(key)
        }
    }

    // Posts vehicleNo to driver/getDriverByVehicleNo. On success the list is replaced wholesale,
    // so a null or empty response leaves it empty.
    private fun search(key: String) {
        ApiEndpoints.apiService.post("driver/getDriverByVehicleNo", mapOf("vehicleNo" to key))
            .applySchedulers().subscribe(object : RespSubscriber<ArrayList<CarInfo>>(this@ChooseTaxiActivity) {

                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(resp: ArrayList<CarInfo>?, msg: String?) {
                    cars.clear()
                    if (resp != null && resp.isNotEmpty()) {
                        cars.addAll(resp)
                    }
                    mRecyclerView.adapter?.notifyDataSetChanged()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
