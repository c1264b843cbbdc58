/*
 * Runs one payment and then closes itself. onCreate reads buyData from the launching intent and
 * uses the usePayGate flag to choose a path. One path starts an Alipay payV2 call on a background
 * thread, and its result returns through payHandler on the main looper. The other hands Pingpp the
 * charge string decoded by Utils.decodeBase64, and its result arrives in onActivityResult. Both
 * paths show a success toast on success and go back once a result is in.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.calletro.arcvpnfree.R;
import com.pingplusplus.android.Pingpp;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.Map;

public class PingppActivity extends Activity {

    boolean paying = false;

    /**
     * Toasts on the application context, so the message outlives this activity as it closes.
     */
    private void showPaySuccess() {
        Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
        onBackPressed();

    }

    public void payWithPingpp(AioPayItem.AiongBuyData buyData) {
        Pingpp.createPayment(PingppActivity.this, Utils.decodeBase64(buyData.buyRes.pingppChargeEncoded));
    }

    public void payWithAlipay(JsonObject buyData) {
        // buyData must hold a string platformRes, and it is read here on the calling thread before
        // the worker starts.
        String platformRes = buyData.get("platformRes").getAsString();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PingppActivity.this);
                Map<String, String> result = alipay.payV2(platformRes, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                // 105 is the tag that payHandler checks to recognize this result.
                msg.what = 105;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg");
            String extraMsg = data.getExtras().getString("extra_msg");
            Log.d("PINGPP onActivityResult", String.format("result=%s err=%s extra=%s", result, errorMsg, extraMsg));

            // Only a pay_result of "success", in any case, shows the toast; any other result falls
            // through to going back.
            if(result != null  && result.equalsIgnoreCase("success")) {
                showPaySuccess();
            }
        }
        // Runs for every request code, so this screen closes as soon as any activity result comes
        // back.
        onBackPressed();
    }

    /**
     * Bound to the main looper because payV2 runs on a worker thread, while the toast and
     * navigation must happen on the UI thread.
     */
    private Handler payHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 105) {
                @SuppressWarnings("unchecked")
                Map<String, String> resMap = (Map<String, String>) msg.obj;
                String result = resMap.get("result");
                String resultStatus = resMap.get("resultStatus");
                // Only resultStatus "9000" shows the success toast.
                if(TextUtils.equals(resultStatus, "9000")) {
                    showPaySuccess();
                }

            }
            Log.i("ALIPAY", msg.obj.toString());
            // Goes back for every message, whatever its what code.
            PingppActivity.super.onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);
        TextView buy_title = findViewById(R.id.buy_title);
        buy_title.setTypeface(FontUtils.getDefaultTypeface(this));

        TextView prepareText = findViewById(R.id.prepareText);
        prepareText.setTypeface(FontUtils.getDefaultTypeface(this));

        ProgressWheel progressWheel = findViewById(R.id.progressWheelBuy);
        progressWheel.spin();


        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("buyData")) {
                // usePayGate is true when the extra is missing, so the Alipay path runs then; the
                // Pingpp path expects buyData as AiongBuyData JSON with
                // buyRes.pingppChargeEncoded.
                boolean usePayGate = intent.getBooleanExtra("usePayGate", true);
                if (usePayGate) {
                    payWithAlipay(JsonUtils.parse(intent.getStringExtra("buyData")).getAsJsonObject());
                } else {
                    payWithPingpp(JsonUtils.fromJson(intent.getStringExtra("buyData"), AioPayItem.AiongBuyData.class));
                }
            }

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
