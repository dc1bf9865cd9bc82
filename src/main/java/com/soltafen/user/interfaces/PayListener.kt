/*
 * Callback with a single hook, called when a payment succeeds.
 */
package com.soltafen.user.interfaces

interface PayListener {
    fun onPaySuccess()
}
