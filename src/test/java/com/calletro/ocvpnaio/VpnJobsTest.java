/*
 * Tests of connecting, disconnecting, speed tests and smart connect, each starting logged in with
 * the server list loaded and pinged. They watch the real processes the app starts from the native
 * stub directory, the VPN builder's recorded routes and excluded apps, and the stats saved per
 * protocol. After each test every client and core program is killed so later checks see no
 * leftovers.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import standin.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest extends PageTestBase {
    static final String AIONG_SERVICE = "com.calletro.ocvpnaio.AioVpnService";

    @Before
    public void loggedInWithServers() throws Exception {
        // Waiting for the bench upload means webCreated has loaded and pinged the three servers.
        login(registered("pw"), "pw");
        awaitCmd("successLogin");
        String ip = clientIp();
        host.send("{\"cmd\":\"webCreated\"}");
        awaitUpload(ip);
        host.output.clear();
    }

    @After
    public void stopPrograms() {
        // Ends programs started by the test so the next test's awaitProgram does not find them
        // still running.
        EmptyActivity.killClientProcesses(MyApplication.instance);
        EmptyActivity.killCoreProcesses(MyApplication.instance);
    }

    static String commandLineOf(String program) {
        // Scans every process on the machine for a command line naming the program under the stub
        // directory; null when none runs.
        return ProcessHandle.allProcesses().map(p -> p.info().commandLine().orElse(""))
                .filter(c -> c.contains("/stubs/native/" + program)).findFirst().orElse(null);
    }

    static void awaitProgram(String program, boolean running) throws InterruptedException {
        // Polls up to 250 times at 20 ms, five seconds, for the wanted state, then asserts it once
        // more.
        for (int i = 0; i < 250 && (commandLineOf(program) != null) != running; i++) {
            Thread.sleep(20);
        }
        assertEquals(program, running, commandLineOf(program) != null);
    }

    void connect(String address, String city) throws Exception {
        host.send("{\"cmd\":\"connectServer\",\"protocol\":\"aiong\",\"server\":{\"address\":\"" + address
                + "\",\"city\":\"" + city + "\"}}");
    }

    Map<String, ShadowSocksServer.ServerStat> aiongStats() {
        return Utils.getData(MyApplication.instance, CommonModel.ServerStats.class)
                .ensureProtocol(CommonModel.CommonPref.AIONG).servers;
    }

    @Test
    public void connectServerRunsClientInterfaceWithAppSetAndCore() throws Exception {
        host.install("com.example.bank", "Bank");
        // Blacklists Bank, so it must join the app's own package among the excluded apps.
        host.send("{\"cmd\":\"saveAndAppSet\",\"andAppSet\":{\"blacklistApps\":[{\"packageName\":\"com.example.bank\",\"selected\":true}]}}");
        host.await("分应用代理设置已保存", WAIT);

        connect("127.0.0.12", "Singapore");
        host.await("已连接到Singapore", WAIT);
        host.await("service: " + AIONG_SERVICE, WAIT);
        awaitProgram("libttngclient.so", true);
        awaitProgram("libtun2socks.so", true);
        awaitProgram("liboverture.so", true);
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowVpnBuilder.established.routes);
        // The app's own package is excluded first, then the blacklisted one.
        assertEquals(Arrays.asList(MyApplication.instance.getPackageName(), "com.example.bank"),
                ShadowVpnBuilder.established.disallowedApps);

        // the server says UDP is not valid on this node, whatever the preference says
        String cfg = FileUtils.readFileToString(new File(MyApplication.instance.getFilesDir(), "ttngclient.json"), "UTF-8");
        // The client config written for the aiong client holds the server's UDP setting, which
        // tun2socks then follows.
        assertTrue(cfg, cfg.contains("\"enableUdp\":false"));
        assertTrue(cfg, cfg.contains("\"forBench\":false"));
        assertFalse(commandLineOf("libtun2socks.so").contains("--enable-udprelay"));
    }

    @Test
    public void disconnectStopsProgramsAndService() throws Exception {
        connect("127.0.0.11", "Tokyo");
        host.await("已连接到Tokyo", WAIT);
        awaitProgram("libtun2socks.so", true);

        host.send("{\"cmd\":\"disconnect\"}");
        host.await("已断开连接", WAIT);
        host.await("stopped: " + AIONG_SERVICE, WAIT);
        awaitProgram("libttngclient.so", false);
        awaitProgram("libtun2socks.so", false);
        awaitProgram("liboverture.so", false);
    }

    @Test
    public void doTestMeasuresEachServerNamed() throws Exception {
        // Servers are named by address, while stats are keyed by groupId.
        host.send("{\"cmd\":\"doTest\",\"protocol\":\"aiong\",\"servers\":[\"127.0.0.11\",\"127.0.0.13\"]}");
        host.await("测速已完成", 30000);
        assertTrue(aiongStats().get("jp-tokyo-1").downloadSpeedBps > 0);
        assertTrue(aiongStats().get("us-la-1").downloadSpeedBps > 0);
        boolean speedSent = false;
        for (String line : host.output) {
            // A result line for us-la-1 must carry a measured speed, not the all-zero stat.
            speedSent |= line.contains("\"groupId\":\"us-la-1\"") && !line.contains("\"aiong\":{\"ping\":0,\"downloadSpeedBps\":0.0}");
        }
        assertTrue(speedSent);

        host.output.clear();
        // The single-server form of doTest measures just that one.
        host.send("{\"cmd\":\"doTest\",\"protocol\":\"aiong\",\"server\":{\"address\":\"127.0.0.12\"}}");
        host.await("测速已完成", 30000);
        assertTrue(aiongStats().get("sg-1").downloadSpeedBps > 0);
    }

    @Test
    public void doTestGoesOnPastANodeTheServerRefuses() throws Exception {
        CommonModel.ShadowSocksServers list = Utils.getData(MyApplication.instance, CommonModel.ShadowSocksServers.class);
        // A copy of a real server with an address the server refuses, so the test can show that
        // doTest goes on past it.
        ShadowSocksServer gone = JsonUtils.copy(list.servers.get(0), ShadowSocksServer.class);
        gone.address = "127.0.0.99";
        gone.groupId = "gone-1";
        list.servers.add(gone);
        Utils.saveData(MyApplication.instance, list);

        host.send("{\"cmd\":\"doTest\",\"protocol\":\"aiong\",\"servers\":[\"127.0.0.99\",\"127.0.0.13\"]}");
        host.await("节点不可用", WAIT);
        host.await("测速已完成", 30000);
        assertTrue(aiongStats().get("us-la-1").downloadSpeedBps > 0);
        // The refused node leaves no stat behind.
        assertFalse(aiongStats().containsKey("gone-1"));
    }

    @Test
    public void stopTestStopsAfterTheServerUnderTest() throws Exception {
        host.send("{\"cmd\":\"doTest\",\"protocol\":\"aiong\",\"servers\":[\"127.0.0.11\",\"127.0.0.12\",\"127.0.0.13\"]}");
        // Stopping only once benching is under way; the server being tested finishes and the rest
        // are skipped.
        host.await("\"benchingAiong\":true", WAIT);
        host.send("{\"cmd\":\"stopTest\"}");
        host.await("测速即将停止", WAIT);
        host.await("测速已完成", 30000);
        // Exactly one server's stats were saved.
        assertEquals(aiongStats().keySet().toString(), 1, aiongStats().size());
    }

    /** A smartConnect sent while one runs is dropped: this waits until it has ended. */
    void smartConnect() throws Exception {
        while (EmptyActivity.instance.smartConnecting) {
            host.pumpFor(20);
        }
        host.send("{\"cmd\":\"smartConnect\",\"protocol\":\"aiong\"}");
    }

    @Test
    public void smartConnectConnectsTheFirstFastEnoughOrSaysWhy() throws Exception {
        // Remembers how many smart-connect requests the server holds, so this run's request is
        // found by its index.
        int params = host.server.smartConnParams.size();
        smartConnect();
        host.await("智选连接已完成", 30000);
        host.await("已连接到", WAIT);
        host.await("service: " + AIONG_SERVICE, WAIT);
        JsonObject sent = host.server.smartConnParams.get(params);
        // All three servers' bench results go to the server with the request.
        assertEquals(3, sent.getAsJsonArray("serverBenches").size());

        int size = host.server.downloadBytes;
        // A zero download size makes every speed bench fail; finally restores it for later tests.
        host.server.downloadBytes = 0;
        try {
            smartConnect();
            host.await("未发现有效节点,请重试", 40000);
        } finally {
            host.server.downloadBytes = size;
        }

        CommonModel.CommonPref pref = Utils.getPref();
        // A name the server does not know makes it refuse the user.
        pref.user.userName = unique("stranger");
        Utils.savePref(pref);
        smartConnect();
        host.await("用户验证失败", WAIT);
    }
}
