/*
 * Returns the optional remark, address-and-phone and bank fields as the trimmed extras "mark",
 * "address" and "bank" when saved.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_more_invoice_info.*

/**
 * 发票更多信息（选填）：备注、地址电话、开户行及账号
 */
class MoreInvoiceInfoActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_invoice_info)
        setTitle("更多信息")
        tv_save.setOnClickListener {
            // Fields may be empty; leaving by back sets no result, so the caller sees a cancel.
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("mark", et_mark.text.toString().trim())
                .putExtra("address", et_address.text.toString().trim())
                .putExtra("bank", et_bank.text.toString().trim()))
            finish()
        }
    }
}
