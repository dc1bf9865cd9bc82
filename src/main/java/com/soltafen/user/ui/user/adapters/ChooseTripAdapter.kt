/*
 * Binds Order items into trip rows. Each row shows the time and service name, both addresses, the
 * car type, the flag and the pay amount. The selector view mirrors the order's isSelected flag and
 * is shown or hidden by showSelect. Tapping the selector passes the bound position to the item
 * click listener. The adapter never changes isSelected itself, so the selector only changes after
 * the flag changes and the row is bound again.
 */
package com.soltafen.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Order
import com.velrero.user.R
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.formatMoney

class ChooseTripAdapter(
    mData: ArrayList<Order>,
    private val showSelect: Boolean = true
) : HFRecyclerAdapter<Order>(
    mData, R.layout.item_list_choose_trip
) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val tv_selected: TextView = holder.getView(R.id.tv_selected)
        // This is set on every bind because a recycled row would otherwise keep the previous
        // order's selected state.
        tv_selected.isSelected = data.isSelected
        holder.setText(R.id.tv_start_time, "${data.parseTime()}  ${data.serviceName}")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.setText(R.id.text_car_type, data.serviceModule)
        holder.setText(R.id.tv_car_flag, data.serviceType)
        holder.setText(R.id.tv_price, "${data.payMoney.formatMoney()}")
        if (showSelect) {
            tv_selected.show()
        } else {
            tv_selected.hide()
        }
        tv_selected.setOnClickListener {
            // The position is captured when the row is bound, so the click reports that row's
            // index, not the index at the moment of the tap.
            mOnItemClickListener?.onItemClick(it, position)
        }
    }

}
