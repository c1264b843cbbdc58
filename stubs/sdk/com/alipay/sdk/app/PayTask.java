/*
 * Stand-in for the Alipay SDK's PayTask (billing, not served by any registry). It takes no payment
 * and answers unpaid (resultStatus "6001", cancelled by the user), unless a test has called
 * setResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    /**
     * For tests only.
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored; Alipay's payV2 uses orderInfo to run the actual payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(resultStatus) ? "" : "用户取消");
        return result;
    }
}
