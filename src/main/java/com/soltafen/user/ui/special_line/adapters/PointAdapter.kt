/*
 * Fills each row of a recommended-point list with the point's name, address and distance. The type
 * given at construction picks the distance wording: 1 labels the distance as from the destination,
 * and any other value labels it as from the user.
 */
package com.soltafen.user.ui.special_line.adapters

import android.view.View
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.CityPoint
import com.velrero.user.R
import cn.kt.baselib.utils.show

class PointAdapter(mData: ArrayList<CityPoint>,val type:Int) : HFRecyclerAdapter<CityPoint>(mData, R.layout.sl_item_list_recommend_point) {

    override fun onBind(holder: ViewHolder, position: Int, data: CityPoint) {
        holder.setText(R.id.tv_name,data.pointName)
        holder.getView<View>(R.id.tv_distance).show()
        if (type==1){
            // The distance is rounded to two decimals, so 3.456 is shown as "距目的地3.46Km".
            holder.setText(R.id.tv_distance, String.format("距目的地%.2fKm",data.distances))
        }else{
            holder.setText(R.id.tv_distance, String.format("距您%.2fKm",data.distances))
        }

        holder.setText(R.id.tv_address,data.address)
    }

}
