/*
 * Starts WeChat and Alipay payments and reports Alipay outcomes. On the WeChat path, initWeChatPay
 * must run first to create and register the shared iwxapi handle. weChatPay then copies PayInfo
 * fields into a PayReq and sends it, and unregisterApp tears the handle down. On the Alipay path,
 * aliPay runs the blocking PayTask.payV2 on the io scheduler through AliPayFunction, then
 * AliPaySubscriber on the main scheduler shows a toast for the status and, only on success,
 * notifies the registered PayListeners held in the shared list.
 */
package com.soltafen.user.response

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.soltafen.user.interfaces.PayListener
import com.soltafen.user.models.PayInfo
import com.soltafen.user.models.PayResult
import com.soltafen.user.net.HttpSubscriber
import io.reactivex.Flowable
import io.reactivex.functions.Function

object PayUtil {

    var iwxapi: IWXAPI? = null
    /**
     * Shared by every caller of this singleton; add does no checking, so the list may hold null
     * entries and duplicates, and remove drops only the first matching entry.
     */
    val payListeners = ArrayList<PayListener?>()

    val SDK_PAY_FLAG = 1

    fun addPayListener(listener: PayListener?) {
        payListeners.add(listener)
    }

    fun removePayListener(listener: PayListener?) {
        payListeners.remove(listener)
    }

    /**
     * 初始化微信
     */
    fun initWeChatPay(context: Context, appId: String): IWXAPI {
        // Replaces any earlier handle without unregistering it; the handle returned is the same
        // one kept in iwxapi.
        iwxapi = WXAPIFactory.createWXAPI(context, null)
        iwxapi!!.registerApp(appId)
        return iwxapi!!
    }

    /**
     * After this, checkSupportWeChat returns false and weChatPay sends nothing until initWeChatPay
     * runs again.
     */
    fun unregisterApp() {
        if (iwxapi != null) {
            iwxapi!!.unregisterApp()
            iwxapi!!.detach()
            iwxapi = null
        }
    }

    /**
     * 检查是否支持微信支付
     */
    fun checkSupportWeChat(context: Context): Boolean {
        // Without an initialized handle the result is false, with a stack trace logged instead of
        // an exception reaching the caller.
        if (iwxapi != null)
            return iwxapi!!.wxAppSupportAPI >= 0x22000001
        else
            try {
                throw Exception("please init first")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        return false
    }

    /**
     * 微信支付
     */
    fun weChatPay(payInfo: PayInfo) {
        // If the handle is not initialized, the request is dropped and only a stack trace is
        // logged; the caller gets no error.
        if (iwxapi != null) {
            val payReq = PayReq()
            payReq.appId = payInfo.appId
            payReq.partnerId = payInfo.partnerId
            payReq.prepayId = payInfo.prepayId
            payReq.nonceStr = payInfo.nonceStr
            payReq.timeStamp = payInfo.timeStamp
            payReq.packageValue = payInfo.packageString
            payReq.sign = payInfo.sign
            iwxapi!!.sendReq(payReq)
        } else {
            try {
                throw Exception("please init first")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** The same with the server's answer as it came (pay/v2/wechatPay). */
    fun weChatPay(json: JsonObject) {
        // Gson fills a PayInfo from the JSON object, and the request is then sent by the PayInfo
        // overload above.
        weChatPay(Gson().fromJson(json, PayInfo::class.java))
    }

    /**
     * 是否可以支持支付宝
     */
    fun checkAliPayState(context: Context): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // lands in the catch and yields false; otherwise the result is true only if the
            // package has at least one activity answering ACTION_MAIN.
            val info = context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            val resolveIntent = Intent(Intent.ACTION_MAIN, null)
            resolveIntent.setPackage(info.packageName)
            val resolveInfo = context.packageManager.queryIntentActivities(resolveIntent, 0)
            val next: ResolveInfo?
            if (resolveInfo.iterator().hasNext()) {
                next = resolveInfo.iterator().next()
            } else {
                next = null
            }
            if (next != null) {
                return true
            }
            return false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 阿里支付
     */

    fun aliPay(context: Context, payInfo: String) {
        // Only a BaseActivity context is used, because PayTask needs an Activity and the
        // subscriber needs a BaseView; with any other context the call does nothing.
        if (context is BaseActivity) {
            // The emitted item only triggers the chain; AliPayFunction pays with the string given
            // to its constructor, not with the item it receives.
            val flowable = Flowable.just(payInfo).ioScheduler()
                .flatMap(AliPayFunction(context, payInfo))
            flowable.mainScheduler()
                .subscribe(AliPaySubscriber(context, context as BaseView))
        }
    }

    class AliPayFunction(private val context: Context, private val payInfo: String) :Function<String, Flowable<Map<String, String>>> {
        /**
         * payV2 blocks until the payment flow ends, so this must run off the main thread, which
         * the io scheduler set upstream provides.
         */
        override fun apply(it: String): Flowable<Map<String, String>> {
            // 构造PayTask 对象
            val alipay = PayTask(context as Activity)
            // 调用支付接口，获取支付结果
            return Flowable.just(alipay.payV2(payInfo, true))
        }
    }

    class AliPaySubscriber(private val context: Context, view: BaseView) : HttpSubscriber<Map<String, String>>(view) {

        /**
         * Runs on the main scheduler, so showing toasts here is allowed.
         */
        override fun onNext(t: Map<String, String>) {
            val payResult = PayResult(t)
            val resultStatus = payResult.resultStatus
            Log.i("xc", "${payResult.memo}.${payResult.resultStatus}.${payResult.result}")
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                val toast = Toast.makeText(
                    context, "支付成功",
                    Toast.LENGTH_SHORT
                )
                toast.show()

                // Iterates over a copy so a listener that removes itself inside onPaySuccess does
                // not disturb the loop, and null entries are skipped; the pending, cancelled and
                // failed branches below show a toast only and notify no listener.
                payListeners.toList().forEach { it?.onPaySuccess()}
            } else if (TextUtils.equals(resultStatus, "8000")) {
                // 判断resultStatus 为“8000”则代表支付结果确认中
                val toast = Toast.makeText(
                    context, "支付结果确认中",
                    Toast.LENGTH_SHORT
                )
                toast.show()

            } else if (TextUtils.equals(resultStatus, "6001")) {
                // 该笔订单取消了
                val toast = Toast.makeText(
                    context, "支付取消",
                    Toast.LENGTH_SHORT
                )
                toast.show()

            } else {
                // 其他值判断为支付失败
                val toast = Toast.makeText(
                    context, "支付失败",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        }
    }

}
