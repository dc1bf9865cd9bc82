/*
 * Binds each Order to one row of a trip list. Each row shows the creation time, a state label
 * coloured by state code, a summary of departure time, rider count and service, the two addresses,
 * and an optional remark.
 */
package com.soltafen.user.ui.special_line.adapters

import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Order
import com.velrero.user.R
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.hide

class TripAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_trip) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_time,data.createTime)
        val tv_state = holder.getView<TextView>(R.id.tv_state)
        tv_state.text = data.stateStr(1)
        // Every branch sets a colour, so a recycled row never keeps the colour of its previous
        // order. States 2 and 5 are red, 3 and 4 use c_1, and 8 and 20 to 22 use color_b0b. States
        // 6 and 7 and all unlisted codes share the routing selector colour.
        when(data.state){
            3,4->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.c_1))
            }

            5->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            20,21,22->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            }
            2->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            6,7->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.routing_preference_text_selector_night))
            }
            8->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            }
            else->{
                tv_state.setTextColor(ContextCompat.getColor(context, R.color.routing_preference_text_selector_night))
            }

        }

        // With ridingNum 2, this reads as the parsed time, then "2人乘车", then the service name.
        holder.setText(R.id.tv_start_time,data.parseTime() + " "+data.ridingNum+"人乘车 "+data.serviceName)
        holder.setText(R.id.tv_start_address,data.depAddress)
        holder.setText(R.id.tv_end_address,data.destAddress)

        val tv_remark = holder.getView<TextView>(R.id.tv_remark)
        val mark = data.mark
        // A null or empty remark hides the view. The else branch calls show() so that a recycled
        // row hidden earlier becomes visible again.
        if (mark==null||mark.isEmpty()){
            tv_remark.hide()
        }else{
            tv_remark.show()
            tv_remark.text = data.mark
        }
    }

}
