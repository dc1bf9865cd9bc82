/*
 * Builds a call order in orderBody and sends it. When the panel is first shown, it wires the time,
 * passenger and driver pickers and loads the car types for the module. Tapping types fills
 * moduleIds and money. Confirm checks the login, the selection and the emergency contacts, and
 * only then posts the order through call(). orderBody is the one shared state: the dialogs and the
 * driver result write into it, and every request sends it as a map.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.show
import com.soltafen.user.models.CallOrderBody
import com.soltafen.user.models.CarInfo
import com.soltafen.user.models.CarType
import com.soltafen.user.models.Contact
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.special_car.dialogs.SelectPeopleCountDialog
import com.soltafen.user.ui.special_line.dialogs.SelectTimeDialog
import com.soltafen.user.ui.taxi.ChooseTaxiActivity
import com.soltafen.user.ui.user.EmptyEmergencyContactActivity
import com.soltafen.user.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.fragment_call_car.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * 选择车型并确认叫车的底部面板，参数"data"为叫车信息。
 * A body with a serviceLineId is a special-line order (sb/ paths, passenger count); any other is
 * an express car (ec/ paths).
 */
class CallCarFragment : BaseFragment() {

    /**
     * The same list object goes to the adapter, so filling it and calling notifyDataSetChanged
     * redraws the rows. toggleCarType indexes it by the adapter position.
     */
    val carTypes = ArrayList<CarType>()
    /**
     * Read at first use. Missing or wrongly typed arguments give an empty CallOrderBody instead of
     * a crash.
     */
    val orderBody: CallOrderBody by lazy { arguments?.getSerializable("data") as? CallOrderBody ?: CallOrderBody() }
    val carTypeAdapter by lazy { SelectCarTypeAdapter(carTypes) }
    /**
     * Fixed at first use. Setting serviceLineId later does not move the requests to the other
     * path. An empty id gives "ec", any other id gives "sb".
     */
    private val module by lazy { if (orderBody.serviceLineId.isEmpty()) "ec" else "sb" }
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver unregisters itself before calling, so a repeated broadcast cannot send
            // the order twice.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this)
            call()
        }
    }

    override fun contentViewId() = R.layout.fragment_call_car

    override fun onFirstVisibleToUser() {
        rv_car_type.layoutManager = LinearLayoutManager(requireContext())
        rv_car_type.adapter = carTypeAdapter
        carTypeAdapter.setOnItemClickListener { _, position -> toggleCarType(position) }
        // A body that is already a booking shows its chosen time instead of the default label.
        if (orderBody.isBooking == 1) tv_time.text = orderBody.ridingTimeShow
        tv_time.setOnClickListener {
            val dialog = SelectTimeDialog()
            dialog.setCallback { _, list ->
                if (list != null) {
                    // list[0] is the text shown and list[1] the value sent. A null list leaves the
                    // body unchanged.
                    orderBody.isBooking = 1
                    orderBody.ridingTimeShow = list[0]
                    orderBody.ridingTime = list[1]
                    tv_time.text = list[0]
                }
            }
            dialog.show(childFragmentManager, "time")
        }
        // The passenger count is made visible only for special-line orders.
        if (module == "sb") tv_people.show()
        tv_people.text = "${orderBody.ridingNum}人"
        tv_people.setOnClickListener {
            val dialog = SelectPeopleCountDialog()
            dialog.setCallback { position, count ->
                orderBody.ridingNum = position + 1
                tv_people.text = count
            }
            dialog.show(childFragmentManager, "people")
        }
        tv_driver.setOnClickListener {
            // Request code 1 is the one onActivityResult matches for the chosen vehicle.
            startActivityForResult(requireActivity().intentFor<ChooseTaxiActivity>(), 1)
        }
        tv_confirm.setOnClickListener { confirmCall() }
        getCarTypes()
    }

    private fun getCarTypes() {
        // The whole body is posted, so the returned types and costs depend on the addresses and
        // the time chosen so far.
        ApiEndpoints.apiService.post("$module/userOrder/callCostList", orderBody.toMap().toRequestBody())
            .applySchedulers().subscribe(CarTypeListSubscriber(true, this, this, this))
    }

    /**
     * Selected types are sent as "moduleId,typeId"; money keeps the last selected type's cost,
     * as CarTypeListSubscriber does for the default selection.
     */
    private fun toggleCarType(position: Int) {
        carTypes[position].isSelected = !carTypes[position].isSelected
        // The list is rebuilt from every selected row instead of adding or removing one entry.
        // Example: with types costing 10 and 15 both selected, in list order, moduleIds holds both
        // pairs and money is 15. If none are left selected, moduleIds is empty, money keeps its
        // earlier value, and confirmCall refuses to go on.
        orderBody.moduleIds.clear()
        carTypes.filter { it.isSelected }.forEach {
            orderBody.moduleIds.add("${it.moduleId},${it.typeId}")
            orderBody.money = it.cost ?: 0.0
        }
        carTypeAdapter.notifyDataSetChanged()
    }

    private fun confirmCall() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Without a stored user id the login screen opens and nothing is posted.
        if (userId.isNullOrEmpty()) {
            requireActivity().startActivity<LoginActivity>()
            return
        }
        if (orderBody.moduleIds.isEmpty()) {
            Toast.makeText(requireActivity(), "请选择车型", Toast.LENGTH_SHORT).show()
            return
        }
        orderBody.userId = userId
        // Not cancellable, so the contact check and the order cannot be sent twice by tapping
        // again.
        showDialog(canCancel = false)
        // Without an emergency contact the reminder comes first; the call goes on at its ACTION_CALL_BROADCAST.
        ApiEndpoints.apiService.post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<ArrayList<Contact>>(this) {
                override fun onSuccess(data: ArrayList<Contact>?, msg: String?) {
                    if (data.isNullOrEmpty()) {
                        // Registered before the contact screen opens, so its broadcast cannot come
                        // before the receiver is listening. The action is the package name plus
                        // the constant.
                        LocalBroadcastManager.getInstance(requireContext())
                            .registerReceiver(callReceiver, IntentFilter(requireContext().packageName + Const.ACTION_CALL_BROADCAST))
                        requireActivity().startActivity<EmptyEmergencyContactActivity>()
                    } else call()
                }
            })
    }

    private fun call() {
        // Shown again here because call can also start from the broadcast, after the contact
        // screen.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post("$module/userOrder/comfirmCall", orderBody.toMap().toRequestBody())
            .applySchedulers().subscribe(OrderRespSubscriber(true, this, this, this))
    }

    override fun onDestroy() {
        // Covers a broadcast that never came. Unregistering a receiver that LocalBroadcastManager
        // no longer holds does nothing.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(callReceiver)
        super.onDestroy()
    }

    // 指定车辆(1)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // A result that is not a CarInfo is ignored. A car without a driverId clears the
            // chosen driver.
            val car = data.getSerializableExtra("data") as? CarInfo ?: return
            orderBody.driverId = car.driverId ?: ""
            tv_driver.text = car.vehicleNo
        }
    }

    override fun useImmersionBar() = false
}
