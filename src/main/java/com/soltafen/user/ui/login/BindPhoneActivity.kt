/*
 * Collects a phone number with a selectable country prefix, validates it, requests an SMS code,
 * then opens ValidCodeActivity carrying the phone, prefix and the WeChat identifiers this screen
 * was launched with. The prefix is shared state: it starts as the China code, is replaced by the
 * country picker's result (request 0), and is read both by next() and by SendSmsSubscriber when it
 * builds the next intent. A result of RESULT_OK from the code screen (request 1) is passed back to
 * this screen's caller before it finishes.
 */
package com.soltafen.user.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.isPhone
import cn.kt.baselib.view.BaseView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.soltafen.user.models.WeChatInfo
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.ui.user.SelectCountryCodeActivity
import com.soltafen.user.ui.user.ValidCodeActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_bind_phone.*

class BindPhoneActivity : TitleActivity() {

	private val openId by lazy { intent.getStringExtra("openId") }
	private val unionId by lazy { intent.getStringExtra("unionId") }
	private val wxData by lazy { intent.getParcelableExtra<WeChatInfo>("wxData") }

	private var prefix = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_bind_phone)
		title = getString(R.string.str_bind_phone)
		// Starting with the China code means next() applies the strict isPhone() check until
		// another code is picked.
		prefix = getString(R.string.str_china_code)
		tv_prefix.setOnClickListener {
			startActivityForResult(Intent(this, SelectCountryCodeActivity::class.java), 0)
		}
		tv_next.setOnClickListener { next() }
		// skipInitialValue drops the emission made on subscription, so the next button keeps its
		// layout state until the user edits the field.
		RxTextView.textChangeEvents(et_phone)
				.skipInitialValue()
				.applySchedulers()
				.subscribe { tv_next.isEnabled = !it.text().isNullOrEmpty() }
				.addTo(this)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == RESULT_OK) {
			when (requestCode) {
				0 -> if (data != null) {
					// A result without a "code" extra leaves the prefix empty, which sends later
					// input through the length-only check in next().
					prefix = data.getStringExtra("code") ?: ""
					tv_prefix.text = getString(R.string.str_country_code, prefix)
				}
				// Request 1 is the code-verification screen started on SMS success.
				1 -> {
					setResult(RESULT_OK)
					finish()
				}
			}
		}
	}

	private fun next() {
		val phone = et_phone.text
				.toString()
		if (phone.isEmpty()) {
			Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
			return
		}
		if (prefix == getString(R.string.str_china_code)) {
			if (!phone.isPhone()) {
				Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
				return
			}
		} else if (phone.length < 8) {
			Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
			return
		}
		showDialog()
		ApiEndpoints.apiService
				.post("base/bizCommon/sendSms", mapOf(
						"phone" to phone,
						"areaNo" to prefix,
						"codeType" to "5"
				))
				.applySchedulers()
				.subscribe(SendSmsSubscriber(this, this, this, phone))
	}

	private class SendSmsSubscriber(
			private val baseView: BaseView,
			view: BaseView,
			private val activity: BindPhoneActivity,
			private val phone: String
	) : RespSubscriber<Any>(view) {
		override fun showToast(): Boolean {
			return true
		}

		override fun onSuccess(resp: Any?, msg: String?) {
			// The prefix is read when the send succeeds, not when it was sent.
			activity.startActivityForResult(Intent(activity, ValidCodeActivity::class.java)
					.putExtra("type", 1).putExtra("phone", phone).putExtra("areaNo", activity.prefix)
					.putExtra("openId", activity.openId).putExtra("unionId", activity.unionId).putExtra("wxData", activity.wxData), 1)
		}

		override fun onError(code: Int, msg: String) {
			super.onError(code, msg)
		}
	}

}
