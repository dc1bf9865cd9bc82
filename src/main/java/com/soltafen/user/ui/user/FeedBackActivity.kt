/*
 * Collects free-text feedback and posts it to the "more/feedback" endpoint with the stored user id
 * and a user type of "1". A text-change stream, bound to the activity's lifetime through addTo,
 * keeps a remaining-length label current. Tapping the submit label validates the text, shows a
 * dialog and hands the response to FeedBackSubscriber, which closes the screen on success.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.LengthEditText
import com.jakewharton.rxbinding3.widget.textChanges
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

class FeedBackActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        title = getString(R.string.str_feed_back)
        // skipInitialValue leaves the layout's initial label untouched until the first edit.
        findViewById<LengthEditText>(R.id.et_content).textChanges().skipInitialValue().subscribe {
            // ASCII characters count as half a character
            var length = 0.0
            for (i in 0 until (it?:"").count()){
                length += if (it[i].toInt() < 128) 0.5 else 1.0
            }
            // toInt truncates, so "ab中" (0.5 + 0.5 + 1 = 2) shows 198, and 1.5 used shows 198
            // rather than 199.
            findViewById<TextView>(R.id.tv_count).text=getString(R.string.str_feed_back_count, (200 - length).toInt())
        }.addTo(this)
        findViewById<TextView>(R.id.text_feedback).setOnClickListener {
            triggerFeedBack()
        }
    }

    private fun triggerFeedBack() {
        val currentContent = findViewById<LengthEditText>(R.id.et_content).text.toString()
        // Only zero-length text is rejected, so whitespace-only content is still sent.
        if (currentContent.isEmpty()) {
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Falls back to an empty string when no userId has been stored.
        val userId = MMKV.defaultMMKV().decodeString("userId", "")
        showDialog()
        ApiEndpoints.apiService.post("more/feedback", mapOf("content" to currentContent, "userId" to userId,
                "userType" to "1").toRequestBody())
                .applySchedulers().subscribe(FeedBackSubscriber(showToastEnabled = true, baseView = this, view = this, activity = this))
    }
}
