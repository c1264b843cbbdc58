/*
 * Tests of the commands the main page sends to EmptyActivity as JSON, run through Host on the
 * opened main screen. Each sends a command, then waits either for the command and object the app
 * passes back to the page, for a message line, or for the server's record of what the app posted.
 * State is seeded through Utils saveData, savePref and AppServer's user map, and read back the
 * same way afterward.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends PageTestBase {
    @Test
    public void webCreatedSendsPlatformPrefsServersPingsLoginAndInitCfg() throws Exception {
        // Ten stale ping stats, none of them a real server, are saved first so the test can show
        // they are dropped.
        CommonModel.ServerStats stale = new CommonModel.ServerStats();
        for (int i = 0; i < 10; i++) {
            stale.ensureProtocol(CommonModel.CommonPref.PING).servers.put("gone-" + i, new ShadowSocksServer.ServerStat());
        }
        Utils.saveData(MyApplication.instance, stale);
        // Marks this test's bench upload among the ones AppServer has already received.
        String ip = clientIp();

        host.send("{\"cmd\":\"webCreated\"}");
        host.await("js: setPlatform('android');", WAIT);
        // The root sent to the page is the AppServer address the tests run against.
        assertEquals("http://127.0.0.1:18765", awaitCmd("loadPlatformCfg").getAsJsonObject().get("rootUrl").getAsString());
        assertTrue(awaitCmd("loadPref").getAsJsonObject().get("installTs").getAsLong() > 0);
        awaitCmd("showLogin");
        awaitCmd("loginRemoteChecked");
        // showPayment comes from the init config the server supplies.
        assertTrue(awaitCmd("clientInitCfg").getAsJsonObject().get("showPayment").getAsBoolean());
        // AppServer offers three servers; loadSingleServer follows them.
        assertEquals(3, awaitCmd("loadServers").getAsJsonObject().getAsJsonArray("servers").size());
        awaitCmd("loadSingleServer");

        // The bench upload carries one result for each of the three servers.
        assertEquals(3, awaitUpload(ip).getAsJsonArray("serverResults").size());
        // every stale cached stat is gone, only the three pinged servers stay
        Map<String, ShadowSocksServer.ServerStat> pings = Utils.getData(MyApplication.instance, CommonModel.ServerStats.class)
                .protocolStats.get(CommonModel.CommonPref.PING).servers;
        // The key set goes into the failure message so leftover stale names are visible.
        assertEquals(pings.keySet().toString(), 3, pings.size());
    }

    @Test
    public void savedUserIsLoggedInThenAskedToLogInWhenTheServerRefusesIt() throws Exception {
        // A saved user stores the password base64-encoded, the form the app itself keeps, as the
        // login test below checks.
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = new CommonModel.User();
        // A fresh name the server has never seen, so the remote check must refuse it.
        pref.user.userName = unique("unknown");
        pref.user.userPass = Utils.encodeBase64("pw");
        Utils.savePref(pref);
        String ip = clientIp();

        host.send("{\"cmd\":\"webCreated\"}");
        // The saved user is logged in locally first; showLogin follows only after
        // loginRemoteChecked, once the server has refused.
        awaitCmd("successLogin");
        assertEquals(pref.user.userName, awaitCmd("loadUser").getAsJsonObject().get("userName").getAsString());
        awaitCmd("loginRemoteChecked");
        awaitCmd("showLogin");
        // The bench upload names the user the app believed logged in.
        assertEquals(pref.user.userName, awaitUpload(ip).get("userName").getAsString());
    }

    @Test
    public void startLoginLogsInOrRefusesUnknownUserAndWrongPassword() throws Exception {
        String name = registered("secret");
        login(name, "secret");
        awaitCmd("successLogin");
        awaitCmd("loadUser");
        assertEquals(Utils.encodeBase64("secret"), Utils.getPref().user.userPass);

        // Clearing output makes the next await match only lines produced after this point.
        host.output.clear();
        login(name, "wrong");
        // A wrong password and an unknown name give the same message.
        host.await("用户不存在或密码错误", WAIT);
        host.output.clear();
        login(unique("nobody"), "secret");
        host.await("用户不存在或密码错误", WAIT);
    }

    @Test
    public void registerUserLogsInAndRefusesATakenName() throws Exception {
        String name = unique("new");
        // The name is padded with spaces; the assertion below shows the saved user name is
        // trimmed.
        String form = "{\"cmd\":\"registerUser\",\"form\":{\"userName\":\" " + name + " \",\"password\":\"pw\"}}";
        host.send(form);
        host.await("注册成功", WAIT);
        awaitCmd("successLogin");
        assertEquals(name, Utils.getPref().user.userName);
        // The server receives the password base64-encoded.
        assertEquals(Utils.encodeBase64("pw"), host.server.users.get(name));

        // Registering the same name again is refused with the user-exists message.
        host.send(form);
        host.await("用户已存在", WAIT);
    }

    @Test
    public void requestChangePassChecksTheFormThenChangesIt() throws Exception {
        String name = registered("old");
        login(name, "old");
        awaitCmd("successLogin");

        // Passwords of blanks only count as empty.
        host.send("{\"cmd\":\"requestChangePass\",\"form\":{\"newPass\":\" \",\"newPassConfirm\":\" \"}}");
        host.await("密码不能为空", WAIT);
        host.send("{\"cmd\":\"requestChangePass\",\"form\":{\"newPass\":\"a1\",\"newPassConfirm\":\"a2\"}}");
        host.await("确认密码和输入的密码不同", WAIT);
        // Neither refused form reached the server: the old password is still stored.
        assertEquals(Utils.encodeBase64("old"), host.server.users.get(name));

        host.send("{\"cmd\":\"requestChangePass\",\"form\":{\"newPass\":\"new\",\"newPassConfirm\":\"new\"}}");
        host.await("密码修改成功", WAIT);
        assertEquals(Utils.encodeBase64("new"), host.server.users.get(name));
        assertEquals(Utils.encodeBase64("new"), Utils.getPref().user.userPass);
    }

    @Test
    public void savePrefKeepsUserAndIgnoredVersion() throws Exception {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = new CommonModel.User();
        pref.user.userName = "kept";
        pref.ignoreVersion = "1.2";
        Utils.savePref(pref);

        // The page tries to change user and ignoreVersion as well; only httpPort is taken from it.
        host.send("{\"cmd\":\"savePref\",\"pref\":{\"httpPort\":28181,\"ignoreVersion\":\"9\",\"user\":{\"userName\":\"other\"}}}");
        host.await("配置已保存", WAIT);
        CommonModel.CommonPref saved = Utils.getPref();
        assertEquals(28181, saved.httpPort);
        assertEquals("kept", saved.user.userName);
        assertEquals("1.2", saved.ignoreVersion);
    }

    @Test
    public void webCfgMyIpGoesWithTheBenchUpload() throws Exception {
        String ip = unique("ip");
        // A myIp sent by the page is saved; pumpFor lets it be handled before webCreated starts
        // the bench upload that carries it.
        host.send("{\"cmd\":\"handleWebCfgToClient\",\"webCfgToClient\":{\"myIp\":\"" + ip + "\"}}");
        host.pumpFor(200);
        host.send("{\"cmd\":\"webCreated\"}");
        assertEquals(3, awaitUpload(ip).getAsJsonArray("serverResults").size());
    }

    @Test
    public void appSetListsInstalledAppsKeepsChoicesAndSavesOnlySelected() throws Exception {
        host.install("com.example.mail", "Mail");
        host.install("com.example.maps", "Maps");
        CommonModel.AppProxySet saved = new CommonModel.AppProxySet();
        CommonModel.AppProxyInfo mail = new CommonModel.AppProxyInfo();
        mail.packageName = "com.example.mail";
        mail.selected = true;
        // Saved as selected but never installed, so the listing must drop it.
        CommonModel.AppProxyInfo removed = new CommonModel.AppProxyInfo();
        removed.packageName = "com.example.removed";
        removed.selected = true;
        saved.blacklistApps.add(mail);
        saved.blacklistApps.add(removed);
        Utils.saveData(MyApplication.instance, saved);

        host.send("{\"cmd\":\"requestAndAppSet\"}");
        Map<String, JsonObject> apps = new HashMap<>();
        // Apps are keyed by package name because the order of the list is not asserted.
        for (JsonElement app : awaitCmd("androidAppSet").getAsJsonObject().getAsJsonArray("blacklistApps")) {
            apps.put(app.getAsJsonObject().get("packageName").getAsString(), app.getAsJsonObject());
        }
        host.await("分应用代理设置加载完毕", WAIT);
        assertTrue(apps.get("com.example.mail").get("selected").getAsBoolean());
        assertEquals("Maps", apps.get("com.example.maps").get("appName").getAsString());
        assertFalse(apps.get("com.example.maps").get("selected").getAsBoolean());
        // Uninstalled packages and the app's own package never appear in the list.
        assertFalse(apps.containsKey("com.example.removed"));
        assertFalse(apps.containsKey(MyApplication.instance.getPackageName()));

        host.send("{\"cmd\":\"saveAndAppSet\",\"andAppSet\":{\"whitelistEnabled\":true,\"whitelistApps\":["
                + "{\"packageName\":\"com.example.mail\",\"selected\":true},{\"packageName\":\"com.example.maps\"}]}}");
        host.await("分应用代理设置已保存", WAIT);
        CommonModel.AppProxySet set = Utils.getData(MyApplication.instance, CommonModel.AppProxySet.class);
        assertTrue(set.whitelistEnabled);
        assertEquals(1, set.whitelistApps.size());
        assertEquals("com.example.mail", set.whitelistApps.get(0).packageName);
    }

    @Test
    public void gotoReviewWithoutAStoreShowsTheToast() throws Exception {
        host.send("{\"cmd\":\"gotoReview\"}");
        // No app store is installed under Robolectric, so opening the store fails with this toast.
        host.await("toast: 无法打开应用市场", WAIT);
    }

    @Test
    public void unknownCommandIsOnlyLogged() throws Exception {
        host.send("{\"cmd\":\"noSuchCommand\"}");
        host.pumpFor(300);
        // Nothing at all reaches the output for an unknown command.
        assertTrue(host.output.toString(), host.output.isEmpty());
    }
}
