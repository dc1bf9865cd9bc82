/*
 * Shown when the user has no emergency contact, this screen runs a 60-second countdown before
 * placing a call anyway. The call goes ahead when the timer expires, when the user taps the
 * still-call label, or when adding a contact returns RESULT_OK. Each path sends the same local
 * broadcast and then finishes. The timer starts in onCreate and is cancelled in onDestroy so it
 * stops ticking after the activity is gone.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.response.Const
import com.velrero.user.R
import org.jetbrains.anko.startActivityForResult

class EmptyEmergencyContactActivity : TitleActivity() {
    // Proceeds with the call automatically once the countdown ends
    private val countDownTimer: CountDownTimer = object : CountDownTimer((60 * 1000).toLong(), 1000) {
        override fun onFinish() {
            sendCallBroadcast()
            finish()
        }

        override fun onTick(millisUntilFinished: Long) {
            val tvTitle = findViewById<TextView>(R.id.tv_still_call)
            // Integer division drops the remainder, so 59500 ms left shows 59.
            tvTitle.text=String.format("仍要呼叫(%s)", millisUntilFinished / 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_emergency_contact)
        title = getString(R.string.str_emergency_contact)
        findViewById<TextView>(R.id.tv_still_call).setOnClickListener {
            sendCallBroadcast()
            finish()
        }
        findViewById<TextView>(R.id.tv_contact).setOnClickListener {
            // The request code is not checked in onActivityResult, so any RESULT_OK result
            // triggers the call.
            startActivityForResult<AddEmergencyContactActivity>(0)
        }
        countDownTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            // Returns without broadcasting when the base class reports the activity as destroyed.
            if (isDestroy) return
            sendCallBroadcast()
            finish()
        }
    }

    private fun sendCallBroadcast()
    {
        // The action is the package name followed by Const.ACTION_CALL_BROADCAST, and
        // LocalBroadcastManager delivers only within this process, so receivers must register that
        // exact action here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent (packageName + Const.ACTION_CALL_BROADCAST))
    }

    override fun onDestroy() {
        try{
            countDownTimer.cancel()
        }catch (e:Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
