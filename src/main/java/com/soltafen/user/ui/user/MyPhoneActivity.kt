/*
 * Displays the phone number stored in MMKV and opens ChangeBoundPhoneDialog to change it. getPhone
 * reads the number and area code, formats the label and hands it to setPhoneStyle. It runs on
 * every onResume and again when the dialog reports result 1.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpannableBuilder
import com.soltafen.user.response.formatePhone
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ChangeBoundPhoneDialog
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_my_phone.*

class MyPhoneActivity : TitleActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_my_phone)
    setTitle("手机号")

    tv_change_phone.setOnClickListener {
      val dialog = ChangeBoundPhoneDialog()
      // Only result code 1 triggers a refresh; other codes and the string argument are ignored.
      dialog.setCallback { i: Int, s: String? ->
        if(i == 1){
          getPhone()
        }
      }

      dialog.show(supportFragmentManager, "cbp")
    }
  }

  override fun onResume() {
    super.onResume()

    getPhone()
  }

  private fun getPhone(){
    // Missing keys fall back to empty strings, so the label is still built with blank parts.
    val phone = MMKV.defaultMMKV().decodeString("userPhone", "")
    val code = MMKV.defaultMMKV().decodeString("userPhoneArea", "")

    val s = getString(R.string.str_current_phone, "$code ${phone.formatePhone()}")
    setPhoneStyle(s)
  }

  // styles the text from index 8 to the end
  private fun setPhoneStyle(text: String) {
    with(tv_phone){
      this.text = SpannableBuilder(text)
        .size(8, text.length, 16)
        .color(8, text.length)
        .build()
    }
  }
}
