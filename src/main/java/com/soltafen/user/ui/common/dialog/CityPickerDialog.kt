/*
 * Shows a bottom sheet of cities fetched when it opens, and replaces the list whenever a local
 * broadcast carries a new one. onCreate sets the frameless style and onActivityCreated sizes the
 * window. onViewCreated wires the list, registers the receiver and sends the request, and
 * onDestroyView unregisters the receiver. Both the response and the broadcast go through
 * showCities, so whichever arrives later decides what is shown. A tap hands the row's city to the
 * listener and closes the dialog.
 */
package com.soltafen.user.ui.common.dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.models.City
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.Const
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

/**
 * Picker of the open cities ("common/cityList", refreshed by the refresh-cities broadcast). The
 * listener gets the position and the picked city.
 */
class CityPickerDialog : BaseDialogFragment<City>() {

    /**
     * Backs the adapter; showCities replaces its contents in place, so the adapter keeps the same
     * list object.
     */
    private val cities = ArrayList<City>()
    private val adapter by lazy {
        object : BaseRecyclerAdapter<City>(cities, R.layout.item_list_city) {
            override fun onBind(holder: ViewHolder, position: Int, data: City) {
                holder.setText(R.id.tv_city_name, data.city)
            }
        }
    }

    /**
     * Broadcasts without a "data" list are ignored and the shown cities stay as they are.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getParcelableArrayListExtra<City>("data")?.let { showCities(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width and 60% of the screen height, e.g. 1200 px on a 2000 px screen, anchored to
        // the bottom by the next line.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.6).toInt())
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_city_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        val list = view.findViewById<RecyclerView>(R.id.rv_city)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        adapter.setOnItemClickListener { _, position ->
            listener?.onResult(position, cities[position])
            dismiss()
        }
        // Registered once per view and removed in onDestroyView, so each view has one
        // registration.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter(Const.ACTION_REFRESH_CITY))
        // With "sid" (a special-line start city) only the cities its lines reach are listed.
        val sid = arguments?.getString("sid")
        (if (sid == null) ApiEndpoints.apiService.post("common/cityList")
        else ApiEndpoints.apiService.post("sb/userOrder/getDestCityList", mapOf("depCityId" to sid).toRequestBody())).applySchedulers()
                .subscribe(object : RespSubscriber<ArrayList<City>>(this) {
                    override fun onSuccess(data: ArrayList<City>?, msg: String?) {
                        // A null body shows an empty list rather than keeping the old one.
                        showCities(data ?: arrayListOf())
                    }
                })
    }

    private fun showCities(list: List<City>) {
        cities.clear()
        cities.addAll(list)
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // Matches the registration in onViewCreated; without it the receiver would stay registered
        // after the view is gone.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
    }
}
