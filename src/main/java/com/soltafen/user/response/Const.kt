/*
 * Groups compile-time constants in one singleton object: string key names for user profile,
 * identity, bank-card, session and chat-account fields, third-party app ids and secrets, display
 * texts, broadcast action strings and request codes. Because each is a const val, its value is
 * inlined at every use site, so changing one needs callers to be rebuilt.
 */
package com.soltafen.user.response

object Const {
    const val REAL_NAME = "realName"
    const val ID_CARD = "idCard"
    const val BANK_CARD = "bankCard"
    const val BANK_NAME = "bankName"
    const val BANK_CARD_USER_NAME = "bankCardUserName" // 银行卡户主
    const val EM_ACCOUNT = "easeMobAccount"

    // 隐私保护
    const val SECRET_PHONE ="openSecretPhone"

    // 微信
    const val WX_OPEN_ID = "wx_openId"


    // 备注说明
    const val USER_REMARK = "userRemark"


    // 隐私政策
    const val PRIVACY_POLICIES = "privacyPolicies"

    const val PACT = "PACT"

    /**
     * 分页每页数量
     */
    const val PAGE_SIZE = "20"

    /**
     * 历史
     */
    const val HISTORY_START = "historyStart"
    const val HISTORY_END = "historyEnd"
    const val HISTORY = "history"
    const val CALL_HISTORY = "call4UserHistory"
    const val LOGOUT = 20

    /**
     * Both action strings begin with a dot and hold no prefix of their own.
     */
    const val ACTION_CALL_BROADCAST = ".action.call_order"
    const val ACTION_REFRESH_CITY = ".action.refresh_cities"

    /**
     * 二维码结果代码
     */
    const val REQUEST_SCAN_CODE = 222

    /**
     * 友盟 key
     */
    const val UMENG_KEY = "YOUR_UMENG_KEY"

    /**
     * OSS
     */
    const val BUCKET_NAME = "wangyueche"
    const val OSS_AK = "YOUR_OSS_ACCESS_KEY_ID"
    const val OSS_AKS = "YOUR_OSS_ACCESS_KEY_SECRET"

    /**
     * These texts are shown as they stand and are not looked up from resources.
     */
    const val UNKNOWN_ADDRESS = "未知位置"
    const val NO_OPEN_CITY = "请设置出发地点"
    const val LOADING_LOCATION = "..."

    const val IFLY_APP_ID = "YOUR_IFLY_APP_ID"

    const val WX_APP_ID = "YOUR_WX_APP_ID"
    const val WX_SECRET = "YOUR_WX_SECRET"

    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    const val QQ_SECRET = "YOUR_QQ_SECRET"

    const val SINA_APP_ID = "YOUR_SINA_APP_ID"
    const val SINA_SECRET = "YOUR_SINA_SECRET"

    const val IS_FIRST = "isFirst"

    /**
     * WX_M_APP_ID holds the same text as WX_APP_ID, but they are separate constants, so editing
     * one leaves the other unchanged.
     */
    const val WX_M_APP_ID = "YOUR_WX_APP_ID"
    const val WX_MINIP_APP_ID = "YOUR_WX_MINIP_APP_ID"

    const val EM_PWD = "easeMobPWD"

    const val USER_ID = "userId"
    const val USER_HEAD = "userHead"
    const val USER_NICK = "userNick"
    const val USER_PHONE = "userPhone"
    const val USER_PHONE_AREA = "userPhoneArea"
    const val TOKEN = "token"
    const val RANDOM_KEY = "randomKey"

}
