/*
 * Lets a list row slide its content left to uncover action views laid out beyond its right edge.
 * The row scrolls its own contents: scrollX 0 is closed, and scrollX equal to the menu width is
 * fully open. OnSwipeItemTouchListener, attached to the RecyclerView, picks the touched row on
 * each down and claims horizontal drags. It feeds the finger movement into scrollMenu and calls
 * settle on release.
 */
package cn.kt.baselib.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * A list row whose first child is the content and whose other children form a menu at the end,
 * revealed by swiping the content left. Swiping is driven by [OnSwipeItemTouchListener].
 */
class SwipeItemLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val content: View? get() = if (childCount > 0) getChildAt(0) else null

    /** Total width of the menu children. */
    private val menuWidth: Int
        get() = (1 until childCount).sumOf { getChildAt(it).measuredWidth }

    val isOpen: Boolean get() = scrollX > 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        content?.layout(0, 0, w, h)
        // Menu children are laid out past the right edge, one after another.
        var x = w
        for (i in 1 until childCount) {
            val c = getChildAt(i)
            // Example: with width 1080 and menu views 80 and 120 wide, the views are placed at
            // 1080-1160 and 1160-1280, giving menuWidth 200.
            c.layout(x, 0, x + c.measuredWidth, h)
            x += c.measuredWidth
        }
    }

    internal fun scrollMenu(dx: Int) {
        scrollTo((scrollX + dx).coerceIn(0, menuWidth), 0)
    }

    /** Snaps open when more than half of the menu shows, else closed. */
    internal fun settle() {
        // With menuWidth 200, letting go at scrollX 120 opens the row, and letting go at 90 closes
        // it.
        if (scrollX > menuWidth / 2) open() else close()
    }

    fun open() = scrollTo(menuWidth, 0)

    fun close() = scrollTo(0, 0)

    /** Add to the RecyclerView holding SwipeItemLayout rows. */
    class OnSwipeItemTouchListener(context: Context?) : RecyclerView.OnItemTouchListener {
        private val touchSlop = ViewConfiguration.get(context!!).scaledTouchSlop
        private var item: SwipeItemLayout? = null
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var swiping = false

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; lastX = e.x
                    swiping = false
                    // findChildViewUnder returns the RecyclerView's direct child, so only rows
                    // whose root view is a SwipeItemLayout can swipe. Touching any other row
                    // leaves item null.
                    val touched = rv.findChildViewUnder(e.x, e.y) as? SwipeItemLayout
                    // Touching anywhere else closes an open row.
                    if (item != null && item != touched && item!!.isOpen) {
                        item!!.close()
                        item = touched
                        // Intercepting the down sends the rest of this gesture to onTouchEvent,
                        // where swiping stays false. This touch therefore only closes the open
                        // row.
                        return true
                    }
                    item = touched
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - downX
                    if (item != null && abs(dx) > touchSlop && abs(dx) > abs(e.y - downY)) {
                        swiping = true
                        // Keeps the RecyclerView's ancestors from taking the drag. Returning true
                        // keeps the RecyclerView itself from scrolling.
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val row = item ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> if (swiping) {
                    // Moving the finger left makes lastX - e.x positive, which scrolls the menu
                    // further open.
                    row.scrollMenu((lastX - e.x).toInt())
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (swiping) row.settle()
                    swiping = false
                }
            }
            lastX = e.x
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
