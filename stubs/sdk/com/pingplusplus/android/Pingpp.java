/*
 * Stand-in for the Ping++ payment SDK (billing, not served by any registry). It opens the SDK's
 * payment screen (PaymentActivity), which answers unpaid: pay_result "cancel". Only a test's own
 * call to PaymentActivity.setPayResult gives another answer.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 241;

    public static void createPayment(Activity activity, String data) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, data);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
