/*
 * Binds each Order into an item_list_order row with time, service name, both addresses, an
 * optional remark and a check mark. Visibility is set in both branches because a holder may be
 * reused for another item, and a view hidden for one order would otherwise stay hidden.
 */
package com.soltafen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Order
import com.velrero.user.R
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

class OrderItemAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_car_type, data.serviceName)
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        //备注为空处理
        val remarkText: TextView = holder.getView(R.id.tv_remark)
        // A null or empty mark hides the remark view entirely instead of leaving a blank line.
        if (data.mark.isNullOrEmpty()) {
            remarkText.gone()
        } else {
            remarkText.visible()
            remarkText.text = data.mark
        }
        //勾选标志

        val iv_check: ImageView = holder.getView(R.id.iv_check)
        // The check icon follows isSelected, a flag stored on the Order itself, so selection state
        // lives in the data list.
        if (data.isSelected) {
            iv_check.visible()
        } else {
            iv_check.gone()
        }
    }
}
