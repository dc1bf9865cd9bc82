/*
 * Binds each consumption record into an item_list_consume row, showing its creation time, an
 * order-type label picked from moduleId, and the money amount as text.
 */
package com.soltafen.user.adapter

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.ConsumeRecord
import com.velrero.user.R

class ConsumeAdapter(mData: ArrayList<ConsumeRecord>) : HFRecyclerAdapter<ConsumeRecord>(mData, R.layout.item_list_consume) {
    override fun onBind(holder: ViewHolder, position: Int, data: ConsumeRecord) {
        holder.setText(R.id.text_order_time, data.createTime)
        // moduleId 0, 1 and 2 each map to their own fixed label; any other value, negative or
        // unknown, falls through to the last label.
        holder.getView<TextView>(R.id.text_order_type).text =
                when (data.moduleId) {
                    0 -> "快车订单"
                    1 -> "出租车订单"
                    2 -> "专线车订单"
                    else -> "专车订单"
                }
        holder.setText(R.id.tv_order_price, "" + data.money)
    }

}
