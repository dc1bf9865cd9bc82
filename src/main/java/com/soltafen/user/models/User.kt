/*
 * Read-only user profile parsed from the server and stored field by field by saveLoginInfo;
 * openSecretPhone is 1 when absent, and saveLoginInfo also writes 1 for a null.
 */
package com.soltafen.user.models

/**
 * User profile ("user/detail"); realName and idCard come Base64 encoded.
 */
data class User(val id: String? = "") {
    val phone: String? = ""
    val areaNo: String? = ""
    val nickName: String? = ""
    val avatar: String? = ""
    val easemobId: String? = ""
    val easemobPwd: String? = ""
    val realName: String? = ""
    val idCard: String? = ""
    val openId: String? = ""
    val openSecretPhone: Int? = 1
    /** Only in the login answer (user/auth, user/wechatAuth). */
    val token: String? = ""
    val randomKey: String? = ""
}
