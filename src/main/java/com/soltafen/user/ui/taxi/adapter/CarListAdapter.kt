/*
 * Shows each car's plate number, and its brand and model on one line.
 */
package com.soltafen.user.ui.taxi.adapter

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.CarInfo
import com.velrero.user.R

class CarListAdapter(mData: ArrayList<CarInfo>) : HFRecyclerAdapter<CarInfo>(mData, R.layout.item_list_car) {
    override fun onBind(holder: ViewHolder, position: Int, data: CarInfo) {
        holder.setText(R.id.tv_vehicle_no, data.vehicleNo)
        // Null parts become empty and trim drops the leftover space; e.g. no brand gives just the
        // model, and neither gives an empty line.
        holder.setText(R.id.tv_car_model, "${data.brand ?: ""} ${data.model ?: ""}".trim())
    }
}
