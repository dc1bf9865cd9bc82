// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): no Alipay here, so payV2 always
// answers unpaid with the SDK's "user cancelled" result (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /**
     * The activity is ignored here, while the real Alipay SDK uses it to show its payment screen.
     */
    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
