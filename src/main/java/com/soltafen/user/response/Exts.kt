/*
 * Shared helpers. response subscribes a body Flowable with a RespSubscriber built from lambdas;
 * toRequestBody builds every JSON request body, wrapped and signed when encryption is on;
 * saveLoginInfo and clearLoginInfo write and remove the stored login keys; the rest handle the
 * main process, permissions, contacts, relative dates and masking for display.
 */
package com.soltafen.user.response

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.CommonUtils
import cn.kt.baselib.utils.DateUtils
import com.tencent.mmkv.MMKV
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.User
import com.soltafen.user.net.RespSubscriber
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import java.util.Calendar
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.log

/**
 * Being inline with reified T, each call site gets an anonymous subclass with a concrete type
 * argument that RespSubscriber.dataType can read, so response<User> hands success a User;
 * subscribe returns nothing to dispose, and the subscriber binds itself to helper on start.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: BaseView,
    errorToast: Boolean = true,
    crossinline success: (msg: String?, data: T?) -> Unit,
    crossinline error: (code: Int, msg: String) -> Unit
) = this.applySchedulers().subscribe(
    object : RespSubscriber<T>(helper) {
        // Argument order swaps here: the callback takes msg first and data second.
        override fun onSuccess(data: T?, msg: String?) {
            success(msg, data)
        }

        // errorToast switches off only the toast; the sign-out handling in the base onError still
        // runs.
        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onError(code: Int, msg: String) {
            // The base handling runs before the caller's error callback.
            super.onError(code, msg)
            // error gets every failure, including the sign-out code and CODE_FAILURE.
            error(code, msg)
        }
    }
)

/**
 * Same as above but with no error callback; errors get only the base RespSubscriber handling.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: BaseView,
    errorToast: Boolean = true,
    crossinline success: (msg: String?, data: T?) -> Unit
) = this.applySchedulers()
    .subscribe(object : RespSubscriber<T>(helper) {
        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onSuccess(data: T?, msg: String?) {
            success(msg, data)
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    })

/**
 * 判断这个启动项是否是CApplication，是安全的类型转化，非是后续逻辑不再执行。
 */
inline fun Application.isCApp(next: (app: CApplication) -> Unit) {
    (this as? CApplication)?.let { next(it) }
}

/**
 * App主进程才会去初始化的操作
 */
inline fun Application.isMainProcess(next: () -> Unit) {
    val pid = android.os.Process.myPid()
    var processName = ""
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Looks for the running entry with this pid; if none matches, the name stays empty.
    val apps = manager.runningAppProcesses
    if (apps != null) {
        for (process in apps) {
            if (process.pid == pid) {
                processName = process.processName
            }
        }
    }
    // next() runs only when this process's name equals the package name, i.e. the main process.
    // Processes named like "pkg:remote" are skipped, and so is every process when
    // runningAppProcesses is null.
    if (TextUtils.equals(processName, packageName)) next()
}

// 统一处理网络请求，包括对参数加密处理
fun Map<String, *>?.toRequestBody(): RequestBody {
    // isEncrypt is read on each call, so switching it affects the next body built.
    if (CApplication.isEncrypt()) {
        var dataMap: Map<String, *> = HashMap<String, Any>()
        // LinkedHashMap keeps "object" ahead of "sign" in the output JSON.
        val paramMap: MutableMap<String, String> = LinkedHashMap()
        // A null map is sent as an empty JSON object, the same as in the unencrypted branch.
        this?.let { dataMap = it }
        this.log("--http->$dataMap")
        // JSONObject turns the map into JSON, e.g. mapOf("id" to 5) gives {"id":5}; toByteArray
        // uses UTF-8 before Base64.
        val json = JSONObject(dataMap).toString()
        // NO_WRAP keeps the Base64 on one line, so no line breaks end up inside the JSON string
        // value.
        val allParamObj = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
        paramMap["object"] = allParamObj
        // The sign is the MD5 of the Base64 text plus the stored "randomKey", so the server must
        // check it against the encoded string, not the raw JSON. Clearing login info removes that
        // key.
        val sign = allParamObj + MMKV.defaultMMKV().decodeString("randomKey")
        // The body sent is {"object": Base64 text, "sign": MD5 hex}; a missing randomKey is
        // appended as the text "null", since string concatenation prints a null that way.
        paramMap["sign"] = CommonUtils.md5(sign)
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(paramMap).toString())
    } else {
        // Unencrypted, the same JSON is sent as it is, with no Base64 and no sign.
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            JSONObject(this ?: HashMap<String, Any>()).toString()
        )
    }
}

/**
 * Reads the first row behind the picked contact URI into a new two-element array.
 */
fun Context?.getPhoneContacts(uri: Uri?): Array<String>? {
    this ?: return null
    uri ?: return null
    // Index 0 holds the display name and index 1 holds the "data1" value. Null is returned when
    // the cursor is null or empty.
    val contact = Array(2) { "" }
    //得到ContentResolver对象
    val cursor = contentResolver.query(uri, null, null, null, null)
    cursor?.let {
        if (it.moveToFirst()) {
            //取得联系人姓名
            contact[0] = it.getString(it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
            // "data1" comes from the same first row as the name; a null in either column is stored
            // as an empty string.
            contact[1] = it.getString(it.getColumnIndex("data1")) ?: ""
            // The cursor is closed on both the found and the empty path before returning.
            it.close()
            return contact
        }
        it.close()
        return null
    }
    return null
}

/**
 * Labels a "yyyy-MM-dd HH:mm" time against the device's current date: with today the 10th, a time
 * on the 11th gives "明天 " plus "MM月dd日 HH:mm", and one on the 13th keeps the full date and time.
 */
fun String?.parseCNTime(): String {
    val time = DateUtils.parseDate(this, "yyyy-MM-dd HH:mm")
    val calendar = Calendar.getInstance()
    val today = calendar.timeInMillis
    val dayInt = calendar.get(Calendar.DAY_OF_MONTH)
    // The lenient Calendar rolls a day past month end into the next month, e.g. the 31st plus 1
    // becomes the 1st.
    calendar.set(Calendar.DAY_OF_MONTH, dayInt + 1)
    val tomorrow = calendar.timeInMillis
    // Set from the original dayInt again, not from tomorrow, so this is exactly two days ahead.
    calendar.set(Calendar.DAY_OF_MONTH, dayInt + 2)
    val theDayAfterTomorrow = calendar.timeInMillis
    val databaseTime = DateUtils.formatDate(time, "yyyy-MM-dd")
    val todayTime = DateUtils.formatDate(today, "yyyy-MM-dd")
    val tomorrowTime = DateUtils.formatDate(tomorrow, "yyyy-MM-dd")
    val theDayAfterTomorrowTime = DateUtils.formatDate(theDayAfterTomorrow, "yyyy-MM-dd")
    // Only the yyyy-MM-dd parts are compared, so the time of day never affects the label.
    return if (databaseTime == todayTime) { // 如果是今天
        "今天 " + DateUtils.formatDate(time, "MM月dd日 HH:mm")
    } else {
        if (databaseTime == tomorrowTime) { // 如果是明天
            "明天 " + DateUtils.formatDate(time, "MM月dd日 HH:mm")
        } else {
            if (databaseTime == theDayAfterTomorrowTime) { // 如果是后天
                "后天 " + DateUtils.formatDate(time, "MM月dd日 HH:mm")
            } else {
                // 否则按原格式显示
                DateUtils.formatDate(time, "yyyy-MM-dd HH:mm")
            }
        }
    }
}

/**
 * Asks AppOpsManager for this uid's mode on the op behind the permission.
 */
fun Context.checkPermissionByOps(permission: String): Boolean {
    var result: Int? = null
    val ops = getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
    // Below M every permission counts as allowed. On M and above, a missing
    // AppOpsManager leaves result null, which gives false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ops?.let { result = it.checkOp(AppOpsManager.permissionToOp(permission) ?: "", Process.myUid(), packageName) }
    } else {
        result = AppOpsManager.MODE_ALLOWED
    }
    // True only for MODE_ALLOWED; ignored, errored and default modes all give false.
    return result == AppOpsManager.MODE_ALLOWED
}

/** Stores the signed-in user under the keys the screens read; token and randomKey come only with a login answer. */
fun User.saveLoginInfo() {
    val kv = MMKV.defaultMMKV()
    kv.encode("userId", id)
    // An empty token skips both writes, so a profile refresh keeps the token and the randomKey
    // that toRequestBody signs with.
    if (!token.isNullOrEmpty()) {
        kv.encode("token", token)
        kv.encode("randomKey", randomKey)
    }
    kv.encode("easeMobAccount", easemobId)
    kv.encode("easeMobPWD", easemobPwd)
    kv.encode("userPhone", phone)
    kv.encode("userPhoneArea", areaNo)
    kv.encode("userHead", avatar)
    kv.encode("userNick", nickName)
    kv.encode("realName", realName)
    kv.encode("idCard", idCard)
    kv.encode("wx_openId", openId)
    // A null openSecretPhone is stored as 1, the same as the model's default.
    kv.encode("openSecretPhone", openSecretPhone ?: 1)
}

/**
 * Declared on Any so any class, such as RespSubscriber, can call it bare; it removes every key
 * saveLoginInfo writes plus bank and remark keys, and once randomKey is gone, later signed bodies
 * carry no stored key.
 */
fun Any.clearLoginInfo() {
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("easeMobAccount")
    MMKV.defaultMMKV().removeValueForKey("easeMobPWD")
    MMKV.defaultMMKV().removeValueForKey("userHead")
    MMKV.defaultMMKV().removeValueForKey("userNick")
    MMKV.defaultMMKV().removeValueForKey("randomKey")
    MMKV.defaultMMKV().removeValueForKey("token")

    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userPhoneArea")
    MMKV.defaultMMKV().removeValueForKey("bankName")
    MMKV.defaultMMKV().removeValueForKey("bankCard")
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName")
    MMKV.defaultMMKV().removeValueForKey("userRemark")
    MMKV.defaultMMKV().removeValueForKey("realName")
    MMKV.defaultMMKV().removeValueForKey("idCard")
    MMKV.defaultMMKV().removeValueForKey("wx_openId")
    MMKV.defaultMMKV().removeValueForKey("openSecretPhone")
}

// 隐藏金额，整数和小数部分都用*代替
fun String?.hideMoney(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }
    // "123.45" gives "***.**" and "12." gives "**", because an empty fraction drops the dot.
    val moneyArr = this!!.split(".")
    val builder = StringBuilder()
    // Each character of the integer part becomes one "*", so only the count shows; after split,
    // only the first two parts count, e.g. "1.2.3" gives "*.*".
    if (moneyArr[0].isNotEmpty()) {
        for (c in moneyArr[0]) {
            builder.append("*")
        }
    }
    if (moneyArr.size > 1 && moneyArr[1].isNotEmpty()) {
        builder.append(".")
        for (c in moneyArr[1]) {
            builder.append("*")
        }
    }
    return builder.toString()
}

// 隐藏名字，只保留第一个字
fun String?.hideName(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }
    // "张三丰" gives "张**".
    val firstChar = this!!.substring(0, 1)
    val remainStr = this.substring(1)
    val builder = StringBuilder()
    builder.append(firstChar)
    // One "*" per remaining character; a one-character name comes back as it is.
    for (c in remainStr) {
        builder.append("*")
    }
    return builder.toString()
}

// 格式化银行卡号，最后四位不隐藏，其他部分隐藏，每四个字符隔开
fun String?.formateCard(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }

    // "6222021234567890" gives "**** **** **** 7890". A space follows every fourth hidden digit.
    val tempStrBefore = this!!.substring(0, this.length - 4)
    val tempStrAfter = this.substring(this.length - 4)
    val builder = StringBuilder()
    for (i in tempStrBefore.indices) {
        builder.append("*")
        // Grouping counts from the start, so an 18-digit card hides 14 digits as "**** **** ****
        // **" before the last four.
        if ((i + 1) % 4 == 0) {
            builder.append(" ")
        }
    }
    builder.append(tempStrAfter)

    return builder.toString()
}

// 隐藏手机号中间四位
fun String?.formatePhone(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }

    val builder = StringBuilder()
    // "13812345678" gives "138****5678". Characters 3 to 6 are hidden and the rest are kept.
    builder.append(this!!.substring(0, 3))
    // Always four stars; everything from the eighth character on is kept, so a longer number keeps
    // more digits at the end.
    builder.append("****")
    val phoneEnd = this.substring(7, this.length)
    builder.append(phoneEnd)
    return builder.toString()
}
