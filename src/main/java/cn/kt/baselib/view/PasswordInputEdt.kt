/*
 * A six-digit numeric entry that hides the real text and paints six bordered cells with a dot for
 * each entered digit. The LengthFilter caps input at six characters. A TextWatcher reports every
 * change to the listener and, at six digits, also reports completion. The caret is forced to the
 * end, so digits can only be added or deleted there.
 */
package cn.kt.baselib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A six-digit code / pay password box: one cell per digit, digits shown as dots. */
class PasswordInputEdt @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    interface OnInputOverListener {
        /** All six digits are entered. */
        fun onInputOver(text: String?)

        fun onInputChanged(text: String?)
    }

    private var listener: OnInputOverListener? = null
    private val density = resources.displayMetrics.density
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.parseColor("#CCCCCC")
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#333333") }

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        isCursorVisible = false
        isLongClickable = false
        background = null
        setTextColor(Color.TRANSPARENT)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                listener?.onInputChanged(text)
                // This fires on every change that leaves six digits, such as setText of a full
                // code; clearInput reports an empty change.
                if (text.length == LENGTH) listener?.onInputOver(text)
            }
        })
    }

    fun setOnInputOverListener(listener: OnInputOverListener?) {
        this.listener = listener
    }

    fun clearInput() {
        setText("")
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The caret always stays at the end.
        val len = text?.length ?: 0
        // setSelection calls back into this method with the end position, and that call then
        // reaches super.
        if (selStart != len || selEnd != len) setSelection(len) else super.onSelectionChanged(selStart, selEnd)
    }

    override fun onDraw(canvas: Canvas) {
        // super.onDraw is never called, so only the cells and dots appear. With 360 px of content
        // width and density 3, each cell is 60 px wide, the border is 3 px thick and each dot has
        // a 15 px radius. Half the stroke is inset so each border stays inside its cell.
        val cell = (width - paddingLeft - paddingRight).toFloat() / LENGTH
        val top = paddingTop.toFloat() + borderPaint.strokeWidth / 2
        val bottom = (height - paddingBottom).toFloat() - borderPaint.strokeWidth / 2
        val len = text?.length ?: 0
        for (i in 0 until LENGTH) {
            val left = paddingLeft + i * cell
            canvas.drawRect(left + borderPaint.strokeWidth / 2, top, left + cell - borderPaint.strokeWidth / 2, bottom, borderPaint)
            if (i < len) canvas.drawCircle(left + cell / 2, (top + bottom) / 2, 5 * density, dotPaint)
        }
    }

    private companion object {
        const val LENGTH = 6
    }
}
