/*
 * Tests the two payment commands from the page. Each runs first with the payment libraries'
 * default result, which closes PingppActivity without a toast, and then with a successful result,
 * which must show the payment-success toast. The library's static result is restored in finally so
 * later tests start unpaid.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertFalse;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PageTestBase {
    /**
     * The charge is sent base64-encoded in pingppChargeEncoded, as AioPayItem.BuyRes holds it.
     */
    static final String PING_BUY = "{\"cmd\":\"proceedBuy\",\"buyData\":{\"buyRes\":{\"pingppChargeEncoded\":\""
            + Utils.encodeBase64("{\"id\":\"ch_1\"}") + "\"}}}";
    static final String ALIPAY_BUY = "{\"cmd\":\"proceedBuyPaygate\",\"buyData\":{\"platformRes\":\"order-1\"}}";

    void assertNoToast() {
        for (String line : host.output) {
            assertFalse(line, line.startsWith("toast:"));
        }
    }

    @Test
    public void proceedBuyGoesThroughPingppAndClosesUnpaid() throws Exception {
        host.send(PING_BUY);
        // The app hands the charge on to the Ping++ PaymentActivity, then its own PingppActivity
        // closes.
        host.await("activity: com.pingplusplus.android.PaymentActivity", WAIT);
        host.await("finished: com.calletro.ocvpnaio.PingppActivity", WAIT);
        assertNoToast();

        // Switches the library's result so the next payment succeeds.
        PaymentActivity.setPayResult("success");
        try {
            host.send(PING_BUY);
            host.await("toast: 支付成功", WAIT);
        } finally {
            PaymentActivity.setPayResult("cancel");
        }
    }

    @Test
    public void proceedBuyPaygateGoesThroughAlipayAndClosesUnpaid() throws Exception {
        host.send(ALIPAY_BUY);
        // The Alipay path also runs inside PingppActivity.
        host.await("activity: com.calletro.ocvpnaio.PingppActivity", WAIT);
        host.await("finished: com.calletro.ocvpnaio.PingppActivity", WAIT);
        assertNoToast();

        // With this status the Alipay task reports success; finally restores the status that
        // leaves the order unpaid.
        PayTask.setResultStatus("9000");
        try {
            host.send(ALIPAY_BUY);
            host.await("toast: 支付成功", WAIT);
        } finally {
            PayTask.setResultStatus("6001");
        }
    }
}
