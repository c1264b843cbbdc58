/*
 * Stand-in for the Ping++ SDK's payment screen (billing). It takes no payment: it closes at once
 * with pay_result "cancel", unless a test has called setPayResult.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";
    private static String payResult = "cancel";

    /**
     * For tests only.
     */
    public static void setPayResult(String result) {
        payResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The charge is never read or paid; unlike Ping++, the answer comes from payResult alone.
        Intent result = new Intent();
        result.putExtra("pay_result", payResult);
        result.putExtra("error_msg", "cancel".equals(payResult) ? "user_cancelled" : "");
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
