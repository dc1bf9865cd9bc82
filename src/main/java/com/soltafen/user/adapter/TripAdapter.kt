/*
 * Binds each Order into an item_list_trip row, showing time, a colored state label, service name,
 * paid amount, both addresses and an optional remark. The text color and the remark visibility are
 * set on every bind, so a reused holder keeps nothing from its previous item.
 */
package com.soltafen.user.adapter

import android.graphics.Color
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Order
import com.velrero.user.R
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

class TripAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_trip) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_time, data.createTime)

        val tv_state: TextView = holder.getView(R.id.tv_state)
        tv_state.text = data.stateStr()
        // States 9, 20, 21 and 22 render grey and every other state renders red, including codes
        // stateStr may not know; for example, state 20 gives #B0B0B0.
        val stateColor: String = when (data.state) {
            9, 20, 21, 22 -> "#B0B0B0"
            else -> "#F11A1A"
        }
        tv_state.setTextColor(Color.parseColor(stateColor))

        holder.setText(R.id.tv_car_type, data.serviceName)

        // The same serviceName fills both the car-type and the car-flag views.
        holder.setText(R.id.tv_car_flag, data.serviceName)

        holder.setText(R.id.tv_order_price, "" + data.payMoney)
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        //备注为空处理
        val remarkText: TextView = holder.getView(R.id.tv_remark)
        if (data.mark.isNullOrEmpty()) {
            remarkText.gone()
        } else {
            remarkText.visible()
            remarkText.text = data.mark
        }
    }
}
