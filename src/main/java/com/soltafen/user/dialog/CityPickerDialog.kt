/*
 * Lets the user pick a province, then a city, from the open-city list fetched from
 * "common/cityList", and reports the choice as text with result type 1. The province wheel holds
 * each distinct province once, in the order first seen. Selecting a province rebuilds the city
 * wheel from that province's cities. Confirming before the list has arrived does nothing.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.applySchedulers
import com.contrarywind.view.WheelView
import com.soltafen.user.adapter.ArrayWheelAdapter
import com.soltafen.user.models.City
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 省、市选择（开通城市），结果为"省 市"文字，type 1 = 已选择
 */
class CityPickerDialog : BaseDialogFragment<String>() {
    private var cities = listOf<City>()
    private var provinces = listOf<String>()
    /**
     * Looked up through requireView on each access, so these may only be used while the view
     * exists.
     */
    private val wv_province get() = requireView().findViewById<WheelView>(R.id.wv_province)
    private val wv_city get() = requireView().findViewById<WheelView>(R.id.wv_city)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        // Pins the full-width dialog to the bottom of the screen.
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_area_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wv_province.setCyclic(false)
        wv_city.setCyclic(false)
        wv_province.setOnItemSelectedListener { showCities() }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (provinces.isEmpty()) return@setOnClickListener
            val province = provinces[wv_province.currentItem]
            val city = wv_city.adapter?.getItem(wv_city.currentItem)?.toString() ?: ""
            // Example: province A with city B gives "A B". With city A, or with no city, the
            // result is just "A", so a city with the same name as its province is not repeated.
            listener?.onResult(1, if (city.isEmpty() || city == province) province else "$province $city")
            dismiss()
        }
        ApiEndpoints.apiService.post("common/cityList").applySchedulers().subscribe(object : RespSubscriber<ArrayList<City>>(this) {
            override fun onSuccess(data: ArrayList<City>?, msg: String?) {
                cities = data ?: arrayListOf()
                // Null provinces become empty strings, and distinct keeps the first appearance of
                // each name, in order.
                provinces = cities.map { it.province ?: "" }.distinct()
                wv_province.adapter = ArrayWheelAdapter(provinces)
                wv_province.currentItem = 0
                showCities()
            }
        })
    }

    private fun showCities() {
        if (provinces.isEmpty()) return
        val province = provinces[wv_province.currentItem]
        wv_city.adapter = ArrayWheelAdapter(cities.filter { it.province == province }.map { it.city ?: "" })
        // Every province change resets the city wheel to its first entry.
        wv_city.currentItem = 0
    }
}
