/*
 * Copies three entries out of the payment result map; a null map or a missing key leaves that
 * field null.
 */
package com.soltafen.user.models

/**
 * Result map of Alipay PayTask.payV2.
 */
class PayResult(raw: Map<String, String>?) {
    val resultStatus: String? = raw?.get("resultStatus")
    val result: String? = raw?.get("result")
    val memo: String? = raw?.get("memo")
}
