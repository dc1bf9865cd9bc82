/*
 * Counts down a fixed span, calling onTick about every countdownInterval and onFinish once the
 * deadline passes. start stores an elapsedRealtime deadline and posts the first message. Each
 * message handled then ticks and schedules the next one. cancel sets a flag and removes pending
 * messages. All three run while holding the timer's lock. The Handler binds to the Looper of the
 * thread that constructs the timer, so the callbacks run there.
 */
package com.soltafen.user.response

import android.os.Handler
import android.os.Message
import android.os.SystemClock

abstract class CountDownTimer(
    private val millisInFuture: Long,
    private val countdownInterval: Long
) {

    @Synchronized
    fun cancel() {
        cancelled = true
        handler.removeMessages(MSG)
    }

    abstract fun onFinish()

    abstract fun onTick(millisUntilFinished: Long)

    @Synchronized
    fun start(): CountDownTimer {
        cancelled = false
        // A zero or negative span calls onFinish at once, with no tick and no message.
        if (millisInFuture <= 0) {
            onFinish()
            return this
        }
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture
        handler.sendMessage(handler.obtainMessage(MSG))
        return this
    }

    companion object {

        private var MSG = 1
    }

    private var stopTimeInFuture: Long = 0
    private var cancelled = false
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            synchronized(this@CountDownTimer) {
                // This drops a message already being handled when cancel ran, which removeMessages
                // cannot remove.
                if (cancelled) {
                    return
                }
                val millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime()
                if (millisLeft <= 0) {
                    onFinish()
                } else {
                    // This is the last partial tick. With a 1000 ms interval and 300 ms left,
                    // onTick gets 300, and the message sent 300 ms later reaches onFinish.
                    if (millisLeft < countdownInterval) {
                        onTick(millisLeft)
                        sendMessageDelayed(obtainMessage(MSG), millisLeft)
                    } else {
                        val lastTickStart = SystemClock.elapsedRealtime()
                        onTick(millisLeft)
                        // 跳过已错过的间隔，对齐到下一次 tick
                        var delay: Long = lastTickStart + countdownInterval - SystemClock.elapsedRealtime()
                        // Say onTick took 2500 ms with a 1000 ms interval. Then delay starts at
                        // -1500, becomes -500, and ends at 500.
                        while (delay < 0) {
                            delay += countdownInterval
                        }
                        sendMessageDelayed(obtainMessage(MSG), delay)
                    }
                }
            }
        }
    }
}
