/*
 * Builds a list screen with pull-to-refresh and load-more on top of BaseFragment. onViewCreated
 * gets the adapter from the subclass's setAdapter, and gives the SwipeRefreshRecyclerLayout the
 * mode and a listener that forwards to pullDownRefresh and loadMore. It then watches the adapter
 * so the empty view follows the data count, with headers and footers excluded. onRequestFinish
 * also stops the refresh spinner.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.R
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

/**
 * A paged list: pull down calls [pullDownRefresh], scrolling to the end calls [loadMore] (as
 * [getMode] allows). The empty view set with [setEmptyView] shows whenever the adapter's data is
 * empty after a change.
 */
abstract class RecyclerFragment : BaseFragment() {
    /**
     * This is looked up on every access, and requireView throws when no view exists, so callers
     * outside the view's lifetime check view first, as onRequestFinish does.
     */
    val recyclerLayout: SwipeRefreshRecyclerLayout
        get() = requireView().findViewById<SwipeRefreshRecyclerLayout>(R.id.base_recycler_layout)!!
    /**
     * Stays null until setEmptyView gets a non-null message; while it is null the empty view is
     * always hidden.
     */
    private var emptyMsg: String? = null

    abstract fun setAdapter(): HFRecyclerAdapter<*>

    open fun getMode() = SwipeRefreshRecyclerLayout.Mode.Both

    /** A fresh first page is wanted; the footer text is cleared. */
    open fun pullDownRefresh() {
        recyclerLayout.setLoadMoreText("")
    }

    /** The next page is wanted. */
    open fun loadMore() {}

    override fun contentViewId() = R.layout.base_fragment_recycler

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = setAdapter()
        recyclerLayout.setMode(getMode())
        recyclerLayout.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() = pullDownRefresh()
            override fun onLoadMore() = loadMore()
        })
        recyclerLayout.setAdapter(adapter)
        // Only changes that alter the count are watched; before the first one, the empty view
        // keeps the visibility its layout gives it.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updateEmpty(adapter)
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmpty(adapter)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmpty(adapter)
        })
    }

    fun setEmptyView(msg: String?, @DrawableRes imgId: Int) {
        emptyMsg = msg
        // When this is called before the view exists, only the message is kept; the text and image
        // are not applied later.
        val root = view ?: return
        root.findViewById<TextView>(R.id.base_empty_text)!!.text = msg
        root.findViewById<ImageView>(R.id.base_empty_image)!!.setImageResource(imgId)
    }

    private fun updateEmpty(adapter: HFRecyclerAdapter<*>) {
        val empty = view?.findViewById<View>(R.id.base_empty_view) ?: return
        empty.visibility = if (emptyMsg != null && adapter.dataCount() == 0) View.VISIBLE else View.GONE
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        view?.let { recyclerLayout.setRefreshing(false) }
    }
}
