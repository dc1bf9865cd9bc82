/*
 * Explains what to do when the old number is no longer usable, and opens the old-phone check with
 * request 1.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_phone_unused.*
import org.jetbrains.anko.startActivityForResult

/**
 * "Number no longer used": explains the way back in, then checks the old number and ID card
 * (ValidOldPhoneActivity) before a new number is set.
 */
class PhoneUnusedActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_unused)
        setTitle("手机号不再使用")
        tv_next.setOnClickListener { startActivityForResult<ValidOldPhoneActivity>(1) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes a successful check back with RESULT_OK and closes, so the caller gets the result
        // from this screen; a cancel leaves this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
