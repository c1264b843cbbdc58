/*
 * Robolectric tests of the helper classes: AioHttp against a local AppServer on port 18765, Utils
 * storage, scripts and base64, JsonUtils, AssetFiles and the ShadowSocksServer comparators.
 * Requests go through enqueue, which turns the callback pair into a future so each check can wait
 * with a timeout.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    static final String ROOT = "http://127.0.0.1:18765";

    static ShadowSocksServer server(String country, int ping, int speed, float reach, int group) {
        ShadowSocksServer s = new ShadowSocksServer();
        s.country = country;
        s.ping = ping;
        s.speed = speed;
        s.reachRatePercentage = reach;
        s.serverGroup = group;
        return s;
    }

    static CompletableFuture<String> enqueue(AioHttp.AsyncRequest req) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Both outcomes complete the future, a failure as the string "error", so get never runs
        // into its timeout on a failed request.
        req.enqueue(new Callback(answer::complete, () -> answer.complete("error")));
        return answer;
    }

    @Test
    public void aioHttpSendsParamsAndFormsAndCallsErrorOnNon200() throws Exception {
        // AppServer listens on the port ROOT names and records registered users and bench uploads
        // for the assertions.
        AppServer appServer = AppServer.start(18765);
        String name = "http" + System.nanoTime();
        String reply = enqueue(AioHttp.newAsyncRequest(ROOT + "/user/register")
                .addParam("userName", name).addParam("password", "p w&=").addParam("register", true)).get(5, TimeUnit.SECONDS);
        assertTrue(JsonUtils.fromJson(reply, AioResult.class).isSuccess());
        assertEquals("p w&=", appServer.users.get(name));
        // An unknown path answers with a status other than 200, which goes to errorCallback.
        assertEquals("error", enqueue(AioHttp.newAsyncRequest(ROOT + "/missing")).get(5, TimeUnit.SECONDS));

        // Reuses the name just registered with another password; a null parameter value is
        // accepted, and execute returns the body directly so its errCode, 213 here, can be read.
        AioHttp.AsyncRequest check = AioHttp.newAsyncRequest(ROOT + "/user/register").addParam("userName", name)
                .addParam("password", "bad").addParam("register", null);
        check.readTimeout = 3000;
        check.customTimeouts = true;
        assertEquals(213, JsonUtils.fromJson(check.execute(), AioResult.class).errCode);

        AioHttp.SyncRequest form = AioHttp.newSyncRequest(ROOT + "/benchResult");
        // The JSON goes as a form field; AppServer appends the parsed object to benchResults, so
        // the last entry is this one.
        form.addFormField("benchResult", "{\"clientIp\":\"form-" + name + "\"}");
        assertTrue(JsonUtils.fromJson(form.execute(), AioResult.class).isSuccess());
        JsonObject last = appServer.benchResults.get(appServer.benchResults.size() - 1);
        assertEquals("form-" + name, last.get("clientIp").getAsString());
        // Nothing listens on port 1, so execute returns null instead of throwing.
        assertNull(AioHttp.newSyncRequest("http://127.0.0.1:1/none").execute());
    }

    @Test
    public void utilsKeepsDataRunsScriptsAndRoundTripsBase64() {
        MyApplication app = MyApplication.instance;
        // Chinese characters, a space and @ must survive the round trip unchanged.
        assertEquals("密码 p@ss", Utils.decodeBase64(Utils.encodeBase64("密码 p@ss")));
        assertEquals(27007, Utils.getData(app, CommonModel.CommonPref.class).socksPort);
        CommonModel.User user = new CommonModel.User();
        user.userName = "u";
        Utils.saveData(app, user);
        assertEquals("u", Utils.getData(app, CommonModel.User.class).userName);

        // Exit values come straight from the program: true gives 0, false (here in array form)
        // gives 1.
        assertEquals(0, Utils.runScript(app, "true"));
        assertEquals(1, Utils.runScript(app, new String[]{"false"}));
        // sleep 5 under a 200 ms limit is cut off, and runScript returns -99 for it.
        assertEquals(-99, Utils.runScript(app, "sleep 5", 200));
        StringBuilder out = new StringBuilder();
        // The StringBuilder collects the program's output, trailing newline included.
        assertEquals(0, Utils.runScript(app, "echo hi", out, 0));
        assertEquals("hi\n", out.toString());
        // A missing program yields a nonzero value, not an exception.
        assertNotEquals(0, Utils.runScript(app, "no-such-program"));
    }

    @Test
    public void jsonUtilsCopiesInstanceFieldsOnly() {
        CommonModel.CommonPref pref = new CommonModel.CommonPref();
        pref.httpPort = 1;
        CommonModel.CommonPref copy = JsonUtils.copy(pref, CommonModel.CommonPref.class);
        assertEquals(1, copy.httpPort);
        // Static constants such as CLIENT_AIONG are left out of the JSON; only the instance field
        // set above appears.
        assertFalse(JsonUtils.toJson(pref).contains("CLIENT_AIONG"));
        // toNameValueArray puts the simple class name first.
        assertEquals("CommonPref", JsonUtils.toNameValueArray(pref)[0]);
        assertEquals(1, JsonUtils.parse(JsonUtils.toJson(JsonUtils.toJsonTree(pref))).getAsJsonObject().get("httpPort").getAsInt());
    }

    @Test
    public void assetFilesCopyWriteAndRead() throws Exception {
        MyApplication app = MyApplication.instance;
        String font = AssetFiles.copyAssetToFile(app, "fonts/Ubuntu-Regular.ttf");
        // More than 1000 bytes shows the asset's content was copied, not just an empty file made.
        assertTrue(new File(font).length() > 1000);
        // writeStringToFile returns the absolute path of the file under getFilesDir.
        String written = AssetFiles.writeStringToFile("{\"a\":1}", app, "cfg.json");
        assertEquals(new File(app.getFilesDir(), "cfg.json").getAbsolutePath(), written);
        assertNotNull(AssetFiles.readAssetToString(app, "fonts/Ubuntu-Regular.ttf"));
        // A missing asset gives null rather than an exception.
        assertNull(AssetFiles.readAssetToString(app, "no-such-asset"));
    }

    @Test
    public void serverComparatorsAndCountry() {
        ShadowSocksServer a = server("jp", 80, 100, 98.7f, 1);
        ShadowSocksServer b = server("US", 40, 300, 98.2f, 0);
        ShadowSocksServer c = server("de", 60, 200, 90f, 2);
        List<ShadowSocksServer> list = new ArrayList<>(Arrays.asList(a, b, c));

        // Reach: a's 98.7 beats b's 98.2, yet b comes first, so reach alone does not order these
        // two; c with 90 comes last.
        list.sort(new ShadowSocksServer.ReachComparator());
        assertEquals(Arrays.asList(b, a, c), list);
        // Ping ascending: b 40, c 60, a 80.
        list.sort(new ShadowSocksServer.PingComparator());
        assertEquals(Arrays.asList(b, c, a), list);
        // Speed descending: b 300, c 200, a 100.
        list.sort(new ShadowSocksServer.SpeedComparator());
        assertEquals(Arrays.asList(b, c, a), list);
        // Country ascending, ignoring case: "de", "jp", "US"; a case-sensitive order would put
        // "US" first.
        list.sort(new ShadowSocksServer.CountryComparator(false));
        assertEquals(Arrays.asList(c, a, b), list);
        list.sort(new ShadowSocksServer.CountryComparator(true));
        assertEquals(Arrays.asList(b, a, c), list);
        // Group ascending (0, 1, 2); true reverses it.
        list.sort(new ShadowSocksServer.GroupComparator(false));
        assertEquals(Arrays.asList(b, a, c), list);
        list.sort(new ShadowSocksServer.GroupComparator(true));
        assertEquals(Arrays.asList(c, a, b), list);

        // isCn trims and ignores case, and a null country is simply not cn.
        assertTrue(server(" Cn ", 0, 0, 0, 0).isCn());
        assertFalse(server(null, 0, 0, 0, 0).isCn());
    }
}
