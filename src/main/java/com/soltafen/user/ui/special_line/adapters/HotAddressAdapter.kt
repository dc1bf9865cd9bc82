/*
 * Binds each CityPoint to a row that shows only its pointName; no other field of the point is
 * displayed.
 */
package com.soltafen.user.ui.special_line.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.CityPoint
import com.velrero.user.R

class HotAddressAdapter(mData: ArrayList<CityPoint>) : HFRecyclerAdapter<CityPoint>(mData, R.layout.sl_item_hot_address) {
    override fun onBind(holder: ViewHolder, position: Int, data: CityPoint) {
        holder.setText(R.id.tv_name, data.pointName)
    }
}
