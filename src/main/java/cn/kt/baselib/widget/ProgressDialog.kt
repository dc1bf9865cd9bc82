/*
 * Shows a dialog with a spinner layout and a message line. The message can be set before or after
 * the dialog is created.
 */
package cn.kt.baselib.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.annotation.StyleRes
import cn.kt.baselib.R

/** The loading dialog: a spinner with a message. */
class ProgressDialog(context: Context, @StyleRes theme: Int) : Dialog(context, theme) {
    /**
     * Kept so that a message set before onCreate is applied once the view exists. Until then
     * messageView is null and setMessage only stores the text.
     */
    private var message: String? = null
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_progress_dialog)
        messageView = findViewById(R.id.base_progress_message)
        setMessage(message)
    }

    fun setMessage(msg: String?) {
        message = msg
        messageView?.apply {
            text = msg
            visibility = if (msg.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        }
    }
}
