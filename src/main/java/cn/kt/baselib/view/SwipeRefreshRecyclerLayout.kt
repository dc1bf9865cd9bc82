/*
 * Turns a pull-down into onRefresh, and scrolling to the last row into onLoadMore, while the
 * footer shows the loading text. Mode controls pull-down through isEnabled and load-more through a
 * check in startLoadMore. Only one load runs at a time: a pull during load-more is dropped, and
 * load-more waits while a refresh runs. Callers end either load with setRefreshing(false). Until
 * they do, loadingMore stays true and no further load-more starts.
 */
package cn.kt.baselib.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.kt.baselib.adapter.HFRecyclerAdapter

/**
 * A RecyclerView with pull-down refresh and load-more at the end of the list.
 * The load-more footer (a text row) is added to [HFRecyclerAdapter]s and shows the text set with
 * [setLoadMoreText] ("加载中..." while more is loading, hidden when empty).
 */
class SwipeRefreshRecyclerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    /** Which gestures load data: [Top] pull-down only, [Bottom] load-more only. */
    enum class Mode { Both, Top, Bottom, None }

    interface OnRefreshListener {
        fun onRefresh()
        fun onLoadMore()
    }

    val mRecyclerView = RecyclerView(context)
    private var mode = Mode.Both
    private var listener: OnRefreshListener? = null
    private var loadingMore = false
    private val footer = TextView(context).apply {
        gravity = Gravity.CENTER
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        textSize = 13f
        setTextColor(0xFF999999.toInt())
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        visibility = View.GONE
    }

    private var hasFooter = false

    init {
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        addView(mRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The base listener is wrapped so that a pull starting while load-more runs is cancelled
        // at once and never reaches the caller.
        super.setOnRefreshListener {
            if (loadingMore) isRefreshing = false else listener?.onRefresh()
        }
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only scrolls toward the end (dy > 0) are checked, so a list short enough not to
                // scroll does not start load-more on its own.
                if (dy > 0 && isAtEnd()) startLoadMore()
            }
        })
        updateMode()
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        mRecyclerView.layoutManager = layoutManager
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        // Records whether the footer is the adapter's last row, so that isAtEnd can discount it.
        // Other adapters get no footer.
        hasFooter = adapter is HFRecyclerAdapter<*>
        if (adapter is HFRecyclerAdapter<*>) adapter.addFooterView(footer)
        mRecyclerView.adapter = adapter
    }

    fun setMode(mode: Mode) {
        this.mode = mode
        updateMode()
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    /** false also ends a running load-more. */
    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        if (!refreshing && loadingMore) {
            loadingMore = false
            // Only the loading text is cleared. Text the caller set in the meantime, such as an
            // end-of-list note, stays visible.
            if (footer.text == LOADING) setLoadMoreText("")
        }
    }

    fun setLoadMoreText(text: String?) {
        footer.text = text
        footer.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateMode() {
        isEnabled = mode == Mode.Both || mode == Mode.Top
    }

    private fun isAtEnd(): Boolean {
        // A layout manager that is not a LinearLayoutManager counts as at the end once the list
        // can no longer scroll down. GridLayoutManager extends LinearLayoutManager and takes the
        // main path.
        val lm = mRecyclerView.layoutManager as? LinearLayoutManager ?: return !mRecyclerView.canScrollVertically(1)
        // The load-more footer (the last item) has no height while it is hidden, so it never counts as visible.
        val last = lm.itemCount - 1 - if (hasFooter && footer.visibility == View.GONE) 1 else 0
        // Example: 10 data rows plus a hidden footer give itemCount 11 and last 9, so showing row
        // 9 counts as the end. An empty list gives last below 0 and never counts.
        return last >= 0 && lm.findLastVisibleItemPosition() >= last
    }

    private fun startLoadMore() {
        if (mode != Mode.Both && mode != Mode.Bottom) return
        // Prevents a second start while a load-more is pending, and prevents load-more from
        // running alongside a pull-down refresh.
        if (loadingMore || isRefreshing) return
        loadingMore = true
        setLoadMoreText(LOADING)
        listener?.onLoadMore()
    }

    private companion object {
        const val LOADING = "加载中..."
    }
}
