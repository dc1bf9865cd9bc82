/*
 * Gson type token that carries the PayInfo type for generic deserialization.
 */
package com.soltafen.user.ui.user

import com.google.gson.reflect.TypeToken
import com.soltafen.user.models.PayInfo

class PayInfoTypeToken : TypeToken<PayInfo>()
