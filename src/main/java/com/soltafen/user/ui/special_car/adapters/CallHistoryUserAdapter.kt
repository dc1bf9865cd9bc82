/*
 * Binds HistoryUser entries into item_list_call_history rows, each using only the TextView
 * tv_content. Type 2 rows show just the name, centred in grey; every other type shows "name
 * (phone)" vertically centred in a different colour.
 */
package com.soltafen.user.ui.special_car.adapters

import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.HistoryUser
import com.velrero.user.R
import org.jetbrains.anko.textColor

class CallHistoryUserAdapter(mData: ArrayList<HistoryUser>) :
    HFRecyclerAdapter<HistoryUser>(mData,R.layout.item_list_call_history) {


    /**
     * Both branches set gravity, colour and text, so a recycled row never keeps styling left from
     * an entry of the other type.
     */
    override fun onBind(holder: ViewHolder, position: Int, data: HistoryUser) {
        val tv_content = holder.getView<TextView>(R.id.tv_content)
        if (data.type == 2) { // 类型为 2 时只显示名称并居中
            tv_content.apply {
                text = data.name
                gravity = Gravity.CENTER
                // Inside apply, this is the TextView, so the qualified this supplies the adapter's
                // context.
                tv_content.textColor = ContextCompat.getColor(this@CallHistoryUserAdapter.context, R.color.color_99)
            }
        } else {
            tv_content.apply {
                gravity = Gravity.CENTER_VERTICAL
                tv_content.textColor = ContextCompat.getColor(this@CallHistoryUserAdapter.context, com.velrero.user.R.color.routing_preference_text_selector_night)
                text = "${data.name} (${data.phone})"
            }
        }
    }
}
