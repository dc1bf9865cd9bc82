/*
 * Binds call history rows. Rows of type 2 show only the name, centered and grey. Every other row
 * shows the name with the phone in parentheses.
 */
package com.soltafen.user.ui.express_car.adapters

import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.HistoryUser
import com.velrero.user.R
import org.jetbrains.anko.textColor

class CallHistoryUserAdapter(mData: ArrayList<HistoryUser>): HFRecyclerAdapter<HistoryUser>(mData, R.layout.item_list_call_history) {
    override fun onBind(holder: ViewHolder, position: Int, data: HistoryUser) {

        val tv = holder.getView<TextView>(R.id.tv_content)

        // Both branches set gravity and color because a recycled holder would otherwise keep the
        // styling of the row it showed before. A type 2 row leaves the phone out entirely.
        if (data.type == 2) {
            tv.text = data.name
            tv.gravity = Gravity.CENTER
            tv.textColor = ContextCompat.getColor(context, R.color.color_99)
        } else {
            tv.gravity = Gravity.CENTER_VERTICAL
            tv.textColor = ContextCompat.getColor(context, com.velrero.user.R.color.routing_preference_text_selector_night)
            tv.text = "${data.name} (${data.phone})"
        }
    }
}
