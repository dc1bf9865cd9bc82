/*
 * Binds one car type row. The checkbox and the highlight view both follow isSelected, and the
 * cost, module name and service name are shown as text.
 */
package com.soltafen.user.ui

import android.view.View
import android.widget.CheckBox
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.soltafen.user.models.CarType
import com.velrero.user.R

class SelectCarTypeAdapter(mData: ArrayList<CarType>) : BaseRecyclerAdapter<CarType>(mData, R.layout.item_list_select_car_type) {
    override fun onBind(holder: ViewHolder, position: Int, data: CarType) {
        val cb = holder.getView<CheckBox>(R.id.checkbox_car_type)
        val vSelect: View = holder.getView(R.id.view_select)
        cb.isChecked = data.isSelected
        // Both branches are needed because a recycled holder keeps the highlight visibility from
        // the row it last showed.
        if (data.isSelected) {
            vSelect.visible()
        } else {
            vSelect.gone()
        }
        holder.setText(R.id.tv_money_fee, "${data.cost}")
        holder.setText(R.id.tv_car_type_title, data.moduleName)
        holder.setText(R.id.tv_car_flag, data.serviceName)
    }

}
