/*
 * Key and value of one app setting; both stay empty strings when absent from the JSON.
 */
package com.soltafen.user.models

/**
 * One entry of "more/queryAppSet" (lawH5, userPrivacyPolicy, invoiceRule, invoiceHelp, contactNumber ...).
 */
data class AppSetting(val keyStr: String? = "") {
    val valueStr: String? = ""
}
