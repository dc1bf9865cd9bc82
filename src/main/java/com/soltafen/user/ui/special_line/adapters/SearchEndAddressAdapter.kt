/*
 * Binds one row layout in two modes: a section title, or an entry filled from a service point or,
 * when there is none, from an input tip. The tip given to setFirstTip is flagged on its own row,
 * matched by object identity.
 */
package com.soltafen.user.ui.special_line.adapters

import android.view.View
import android.widget.ImageView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.amap.api.services.help.Tip
import com.soltafen.user.models.SearchResult
import com.velrero.user.R

/**
 * Special-line pick-up and drop-off search rows: type 1 is a section title (content and
 * typeIcon), other rows show a service point (name, address, distance) or an input tip.
 */
class SearchEndAddressAdapter(mData: ArrayList<SearchResult>) :
    HFRecyclerAdapter<SearchResult>(mData, R.layout.sl_item_list_search_address) {

    private var firstTip: Tip? = null

    /** The tip row that best matches the keyword is flagged. */
    fun setFirstTip(tip: Tip?) {
        // Only stores the tip; rows show or hide the flag the next time they are bound.
        firstTip = tip
    }

    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        val title = holder.getView<View>(R.id.ll_title)
        val item = holder.getView<View>(R.id.ll_item)
        val distance = holder.getView<View>(R.id.tv_distance)
        if (data.type == 1) {
            title.visible()
            item.gone()
            holder.setText(R.id.tv_title, data.content)
            holder.getView<ImageView>(R.id.iv_type).setImageResource(data.typeIcon)
            return
        }
        // Every view is reset here, because a recycled row may still show a title or distance from
        // an earlier bind.
        title.gone()
        item.visible()
        distance.gone()
        val point = data.point
        if (point != null) {
            holder.setText(R.id.tv_name, point.pointName)
            holder.setText(R.id.tv_address, point.address)
            // A null distance counts as 0 and keeps the label hidden; e.g. 1.234 is shown with two
            // decimals as 1.23 Km.
            if ((point.distances ?: 0.0) > 0) {
                distance.visible()
                holder.setText(R.id.tv_distance, String.format("距您%.2fKm", point.distances))
            }
        } else {
            holder.setText(R.id.tv_name, data.tip?.name)
            holder.setText(R.id.tv_address, data.tip?.address)
        }
        // Compared with ===, so an equal but different Tip object is not flagged; with a null
        // firstTip nothing is flagged, since tip must be non-null.
        holder.getView<View>(R.id.tv_flag).visibility =
            if (data.tip != null && data.tip === firstTip) View.VISIBLE else View.GONE
    }
}
