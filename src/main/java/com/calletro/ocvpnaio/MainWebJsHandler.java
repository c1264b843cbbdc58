/*
 * Bridges the web page's JavaScript to the native activity. Each message is a JSON object whose
 * cmd names an action; the handler maps the payload under a per-command key to a model class and
 * calls the matching method on the static EmptyActivity.instance. handleMsg is the entry point
 * exposed to JavaScript and hands every message to a new thread. Dispatch therefore runs off the
 * bridge thread, and EmptyActivity.instance must already be set before the page sends anything.
 */
package com.calletro.ocvpnaio;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calletro.ocvpnaio.CommonModel.AppProxySet;
import com.calletro.ocvpnaio.CommonModel.CommonPref;
import com.calletro.ocvpnaio.CommonModel.WebCfgToClient;
import com.calletro.ocvpnaio.CommonModel.WebForm;

import java.util.ArrayList;
import java.util.List;

public class MainWebJsHandler {
    static final String TAG = "MainWebJsHandler";

    /**
     * Plain Gson used only to read the raw envelope; payloads go through the configured JsonUtils
     * instance.
     */
    Gson gson = new Gson();

    @JavascriptInterface
    public void handleMsg(final String msg) {
        new Thread() {
            @Override
            public void run() {
                handleMsgProxy(msg);
            }
        }.start();
    }

    public void handleMsgProxy(String msg) {
        Log.d(TAG, "MainWebJsHandler handleMsg " + msg);
        JsonObject jo = gson.fromJson(msg, JsonObject.class);
        // cmd must be present and a string, and matching ignores case, so "StartLogin" and
        // "startlogin" take the same branch. A missing key or bad JSON throws on this worker
        // thread, not back into JavaScript.
        String cmd = jo.get("cmd").getAsString();
        if (cmd.equalsIgnoreCase("webCreated")) {
            EmptyActivity.instance.initPlatform();
        } else if (cmd.equalsIgnoreCase("startLogin")) {
            WebForm form = JsonUtils.fromJson(jo.get("form").getAsJsonObject(), WebForm.class);
            EmptyActivity.instance.login(form);
        } else if (cmd.equalsIgnoreCase("registerUser")) {
            WebForm form = JsonUtils.fromJson(jo.get("form").getAsJsonObject(), WebForm.class);
            EmptyActivity.instance.register(form);
        } else if (cmd.equalsIgnoreCase("connectServer")) {
            ShadowSocksServer server = JsonUtils.fromJson(jo.get("server").getAsJsonObject(), ShadowSocksServer.class);
            String protocol = jo.get("protocol").getAsString();
            CommonPref pref = Utils.getPref();
            // With stopBenchWhenConnect set, benchAllowed is cleared before the connect call, not
            // after it.
            if (pref.stopBenchWhenConnect) {
                EmptyActivity.instance.benchAllowed = false;
            }
            EmptyActivity.instance.connectServerGuarded(server, false, protocol, null);
        } else if (cmd.equalsIgnoreCase("disconnect")) {
            EmptyActivity.instance.stopVpn(true);
            EmptyActivity.instance.promptMsg("已断开连接");
        } else if (cmd.equalsIgnoreCase("requestChangePass")) {
            WebForm form = JsonUtils.fromJson(jo.get("form").getAsJsonObject(), WebForm.class);
            EmptyActivity.instance.changePassword(form);
        } else if (cmd.equalsIgnoreCase("proceedBuy")) {
            AioPayItem.AiongBuyData buyData = JsonUtils.fromJson(jo.get("buyData").getAsJsonObject(), AioPayItem.AiongBuyData.class);
            EmptyActivity.instance.proceedBuyData(buyData);
        } else if (cmd.equalsIgnoreCase("proceedBuyPaygate")) {
            // Unlike the proceedBuy branch, this passes the raw buyData JsonObject on without
            // mapping it to a class.
            EmptyActivity.instance.proceedBuy(jo.get("buyData").getAsJsonObject());
        } else if (cmd.equalsIgnoreCase("requestAndAppSet")) {
            EmptyActivity.instance.loadAppProxySet();
        } else if (cmd.equalsIgnoreCase("saveAndAppSet")) {
            AppProxySet aset = JsonUtils.fromJson(jo.get("andAppSet").getAsJsonObject(), AppProxySet.class);
            EmptyActivity.instance.saveAppProxySet(aset);
        } else if (cmd.equalsIgnoreCase("doTest")) {
            String protocol = jo.get("protocol").getAsString();
            List<String> servers = new ArrayList<String>();
            // A single server object wins over the servers list when both are sent, and only its
            // address is kept. Otherwise servers must be an array of strings; e.g. ["a","b"] gives
            // the list a, b in that order.
            if (jo.has("server")) {
                servers.add(JsonUtils.fromJson(jo.get("server").getAsJsonObject(), ShadowSocksServer.class).address);
            } else {
                for (JsonElement je : jo.get("servers").getAsJsonArray()) {
                    servers.add(je.getAsString());
                }
            }
            EmptyActivity.instance.startBenchThread(protocol, servers);
        } else if (cmd.equalsIgnoreCase("stopTest")) {
            EmptyActivity.instance.stopBench();
        } else if (cmd.equalsIgnoreCase("savePref")) {
            CommonPref pref = JsonUtils.fromJson(jo.get("pref").getAsJsonObject(), CommonPref.class);
            EmptyActivity.instance.savePref(pref);
        } else if (cmd.equalsIgnoreCase("smartConnect")) {
            String protocol = jo.get("protocol").getAsString();
            EmptyActivity.instance.startSmartConnect(protocol);
        } else if (cmd.equalsIgnoreCase("gotoReview")) {
            EmptyActivity.instance.openMarket();
        } else if (cmd.equalsIgnoreCase("handleWebCfgToClient")) {
            WebCfgToClient webCfgToClient = JsonUtils.fromJson(jo.get("webCfgToClient").getAsJsonObject(), WebCfgToClient.class);
            EmptyActivity.instance.saveWebCfg(webCfgToClient);
        } else {
            // Unknown commands are only logged, so the page gets no sign that a misspelled cmd was
            // ignored.
            Log.e(TAG, "unimplemented js cmd " + cmd);
        }
    }
}
