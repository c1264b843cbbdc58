/*
 * Hosts a single WebView page that serves as the whole user interface of a VPN client, and carries
 * out the commands that page sends: login and registration, server list refresh, latency and
 * download-speed benchmarks, smart connection, per-app proxy settings and payment hand-off. Every
 * result goes back to the page through sendToWeb, which serializes a command name and a payload to
 * JSON and runs the page's handleCmdJson on the UI thread. Server lists, benchmark statistics and
 * preferences are persisted through Utils.getData/saveData and Utils.getPref/savePref, so most
 * methods reload them instead of keeping them in fields. Every connection goes through
 * buildConnCfg, which fetches or receives a connection config and stops running clients. Outside
 * benchmarks, it then starts the VPN through startVpn and onActivityResult. Benchmarks run on
 * background threads and are coordinated only by the plain boolean flags declared below.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calletro.arcvpnfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EmptyActivity extends Activity {

    /**
     * Request code passed to startActivityForResult for VPN consent; onActivityResult ignores
     * results carrying any other code, and startVpn reuses it when it calls onActivityResult
     * directly.
     */
    private static int requestCode = 110;
    /**
     * Time of the last back press that did not exit; onBackPressed measures the next press against
     * it with a 2000 ms window.
     */
    private long lastBackPressTime;

    /**
     * Config most recently built by buildConnCfg, for a benchmark or a real connection;
     * onActivityResult falls back to it when the consent activity returns no data.
     */
    private CommonModel.LocalConnCfg lastConnCfg;
    boolean benchRunning = false;
    /**
     * Checked by benchServers before each group id; runBench sets it, while stopBench and
     * startSmartConnect (when stopBenchWhenConnect is set) clear it, so a stop takes effect only
     * after the current group finishes.
     */
    boolean benchAllowed = false;
    /**
     * Re-entry guard for startSmartConnect, cleared again after smartConnect returns or throws.
     */
    boolean smartConnecting = false;
    /**
     * Re-entry guard for connectServerGuarded, cleared after buildConnCfg returns or throws.
     */
    boolean connectGuard = false;
    /**
     * Makes loadWeb run once per activity instance, so an onResume after a pause does not reload
     * the page.
     */
    boolean webLoaded = false;
    boolean vpnRunning = false;
    /**
     * Makes pingAllServers upload results only after its first run in this instance; later
     * refreshes still ping and save but do not upload.
     */
    boolean benchResultSent = false;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    static EmptyActivity instance;



    /**
     * Passes killall -9 commands for the two client binaries to Utils.runScript; stopVpn calls
     * this on every stop, whereas killCoreProcesses runs only when the core must go too.
     */
    static public void killClientProcesses(Context ctx){
        Utils.runScript(ctx, "killall -9 libttngclient.so");
        Utils.runScript(ctx, "killall -9 libssngclient.so");
    }

    /**
     * Only reached through stopVpn(true), which buildConnCfg uses for real connections, so
     * benchmark runs leave these two processes running.
     */
    static public void killCoreProcesses(Context ctx){
        Utils.runScript(ctx, "killall -9 libtun2socks.so");
        Utils.runScript(ctx, "killall -9 liboverture.so");
    }

    /**
     * Sends one request through the probe client and closes the response without reading the body.
     * Any HTTP status counts as ready; any exception, such as a refused connection or the 5 s
     * timeout, counts as not ready.
     */
    private boolean isPortReady(CommonModel.LocalConnCfg connCfg, OkHttpClient client, Request req){

        try {
            client.newCall(req).execute().close();

        }catch(Exception e){
            return false;
        }

        return true;
    }
    /**
     * Measures latency to one server on its own thread; pingAllServers starts one per enabled
     * server, and all of them share one ServerStats object.
     */
    class PingThread extends Thread {

        ShadowSocksServer server;
        CommonModel.ServerStats stats;

        public PingThread(ShadowSocksServer server, CommonModel.ServerStats stats){
            this.server = server;
            this.stats = stats;
        }

        public void run(){
            long start = System.currentTimeMillis();
            // 999 doubles as "unreachable": pingAddress returns its timeout argument when the host
            // cannot be reached, so any result below 999 is a real measurement and ends the
            // retries. Three failures of about one second each leave 999.
            long pingTimeMilli = 999;
            int maxTries = 3;
            for(int tries = 0; tries < maxTries; ++tries) {
                pingTimeMilli = pingAddress(this.server.address, 999);//ping 1 second
                if(pingTimeMilli < 999){
                    break;
                }
            }
            long end =  System.currentTimeMillis();
            Log.i("AiongActivity","single ping done " + (end - start)+" " + this.server.groupId );

            ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
            stat.ping = pingTimeMilli;
            // Stored on the server object first, so the loadSingleServer update below already
            // shows the new ping.
            this.server.benchStats.put(CommonModel.CommonPref.PING,stat);

            sendToWeb("loadSingleServer", this.server);

            // Locked because every PingThread writes into the same per-protocol map;
            // pingAllServers takes the same lock before saving.
            synchronized (this.stats) {
                this.stats
                        .ensureProtocol(CommonModel.CommonPref.PING)
                        .servers.put(server.groupId, stat);
            }

        }

    }

    /**
     * Converts the bytes counted so far into a rate with calcSpeed, stores it on the server under
     * the protocol key and returns it. It is called from interim threads during a download and
     * once at the end, so the final call overwrites the interim values.
     */
    private double recordSpeed(final ShadowSocksServer server,  final String protocol,  long downloaded, long start, long end, CommonModel.LocalConnCfg localConnCfg){
        double speed = calcSpeed(downloaded, start, end);

        ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
        stat.downloadSpeedBps = speed;
        server.benchStats.put(protocol, stat);

        Log.i("AiongActivity","sendDownloadSpeed "+ speed);
        // Candidates tested by smartConnect carry isSmartTest, so neither their interim nor their
        // final speeds are pushed to the page.
        if(!localConnCfg.aiongConnCfg.isSmartTest){
            sendToWeb("loadSingleServer", server);
        }
        return speed;
    }

    /**
     * Starts the local client for the given config, waits until a request through its HTTP proxy
     * succeeds, then downloads the test file through defaultClient and returns the measured rate.
     * The wait is excluded because start is reset once the 200 response arrives. Returns 0 when no
     * 200 response came or no bytes arrived.
     */
    private double measureDownloadSpeed(final ShadowSocksServer server, CommonModel.LocalConnCfg localConnCfg, CommonModel.ServerStats stats, final String protocol, OkHttpClient defaultClient, int testSocksPort){

        // short-timeout client used to probe whether the local proxy is ready
        OkHttpClient downloadClient = new OkHttpClient.Builder()
                .callTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5,TimeUnit.SECONDS)
                .readTimeout(5,TimeUnit.SECONDS)
                .writeTimeout(5,TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cache(null)
                .proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress("127.0.0.1",localConnCfg.httpPort )))
                .build();

        // The client must be running before the probe loop; otherwise every probe fails and the
        // loop ends only after its whole budget.
        AioVpnService.startLocalClient(this, localConnCfg);
        String dlUrl = localConnCfg.aiongConnCfg.downloadTestFileUrl;

        // The probe and the real download use the same request, so "ready" means the test URL
        // itself answered through the proxy.
        Request downloadReq = new Request.Builder().url(dlUrl).addHeader("user-agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36").get().build();

        long timeWaitedMs = 0;
        long checkIntervalMs = 300;

        long start = System.currentTimeMillis();
        // timeWaitedMs grows by 300 before each sleep. At 4800 the check still passes, so the last
        // round runs at 5100: at most 17 probes, about 5.1 s of sleeping plus up to 5 s for each
        // failing probe. If the proxy never becomes ready, the download is tried anyway.
        while(timeWaitedMs <= 5000){
            timeWaitedMs += checkIntervalMs;
            try{
                Thread.sleep(checkIntervalMs);
                if(isPortReady(localConnCfg, downloadClient, downloadReq)){
                    Log.i("AiongActivity","DownloadTest server portReady");
                    break;
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }

        Log.i("AiongActivity","DownloadTest server start dlUrl="+ dlUrl);

        long downloaded = 0;
        // The call timeout from buildSpeedTestClient covers the whole call, body included, so a
        // download longer than downloadTestSeconds ends in an IOException. The catch below keeps
        // the bytes counted so far, and the final recordSpeed still measures them.
        try (Response response = defaultClient.newCall(downloadReq).execute()) {
            int bufSize = 8192;
            byte[] buf = new byte[bufSize];
            long tempDownloaded = 0;
            // Time of the last interim post; because it starts at 0, the first chunk received
            // always triggers a post.
            long speedPostInterval = 0;//send to Web every 1 second(1000ms)
            if (response.code() == 200) {
                InputStream inputStream = response.body().byteStream();
                // Reset here so that time spent waiting for the proxy and the response headers
                // does not count toward the rate.
                start = System.currentTimeMillis();
                long end = 0;
                while(true) {
                    // A blocking read into a non-empty buffer returns at least one byte or -1 at
                    // end of stream, so the else branch below is the normal end of the download.
                    tempDownloaded = inputStream.read(buf);
                    if(tempDownloaded > 0){
                        downloaded = downloaded + tempDownloaded;
                        end = System.currentTimeMillis();
                        // Copied into effectively final locals so the anonymous thread captures a
                        // snapshot instead of counters that keep changing.
                        long finalDownloaded = downloaded;
                        long finalEnd = end;
                        long finalStart = start;
                        // A post needs more than 1000 ms since the last one. For example, with
                        // chunks arriving every 400 ms, posts fall about every 1200 ms.
                        if(end - speedPostInterval > 1000) {
                            // Posting from a separate thread keeps the read loop from waiting on
                            // the page update.
                            new Thread() {
                                public void run() {
                                    recordSpeed(server, protocol, finalDownloaded, finalStart, finalEnd, localConnCfg);
                                }
                            }.start();
                            speedPostInterval = end;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("AiongActivity","DownloadTest server done");
        // Final rate over the whole transfer; when nothing was downloaded (non-200 reply or an
        // immediate failure), calcSpeed yields 0.
        return recordSpeed(server, protocol, downloaded, start, System.currentTimeMillis(), localConnCfg);
    }

    /**
     * Hands the purchase to whichever activity handles the pay action, with usePayGate false;
     * proceedBuy does the same with a raw JsonObject and usePayGate true. A missing handler is
     * caught and only logged.
     */
    public void proceedBuyData(AioPayItem.AiongBuyData buyData) {

        Intent intent = new Intent();
        intent.setAction("com.calletro.ocvpnaio.aiong.pay.pingpppay");
        intent.putExtra("buyData", JsonUtils.toJson(buyData));
        intent.putExtra("usePayGate", false);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e("AiongActivity", "ProceedBuy startActivity err",e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both saved lists against the packages installed now, so each list holds every
     * installed app with any saved entry kept, before the set is sent to the page.
     */
    public void loadAppProxySet(){
        promptMsg("正在加载分应用代理设置,请稍等");
        CommonModel.AppProxySet localSet = Utils.getData(EmptyActivity.this, CommonModel.AppProxySet.class);
        loadInstalledApps(localSet.blacklistApps);
        loadInstalledApps(localSet.whitelistApps);
//保持Set里面均为已安装App
        this.sendToWeb("androidAppSet", localSet);
        promptMsg("分应用代理设置加载完毕");
    }
    /**
     * Together with loadAppProxySet this forms a round trip: only ticked entries are stored, and
     * the next load adds every other installed app back as a new entry.
     */
    public void saveAppProxySet(CommonModel.AppProxySet clientSet){
        promptMsg("正在保存分应用代理设置,请稍等");
//只保留需要代理的App
        removeUnselectedApps(clientSet.whitelistApps);
        removeUnselectedApps(clientSet.blacklistApps);
        Utils.saveData(EmptyActivity.this, clientSet);
        promptMsg("分应用代理设置已保存");

    }
    /**
     * Replaces the list contents in place with one entry per installed package other than this
     * app. Saved entries are reused, so their fields survive; new packages get a fresh entry with
     * their label; saved packages that are no longer installed drop out. Results come from a
     * HashMap, so the previous order is not kept.
     */
    private void loadInstalledApps(List<CommonModel.AppProxyInfo> existingApps){
        Map<String, CommonModel.AppProxyInfo> existingAppsMap = new HashMap<>();
        for (final CommonModel.AppProxyInfo presetApp : existingApps) {
            existingAppsMap.put(presetApp.packageName, presetApp);
        }
        Map<String, CommonModel.AppProxyInfo> installedApps = new HashMap<>();

        List<ApplicationInfo> installedApplications = getApplication().getPackageManager().getInstalledApplications(0);
        String currentPkg = getPackageName();
        for (ApplicationInfo app : installedApplications) {
            // This app is skipped, so it never appears in its own per-app lists.
            if(app.packageName.equalsIgnoreCase(currentPkg))continue;
            if(existingAppsMap.containsKey(app.packageName) == false){
                CommonModel.AppProxyInfo a = new CommonModel.AppProxyInfo();
                a.packageName = app.packageName;
                a.appName = getApplication().getPackageManager().getApplicationLabel(app).toString();
                installedApps.put(a.packageName, a);
            }else{
                installedApps.put(app.packageName, existingAppsMap.get(app.packageName));
            }
        }
        // The caller's list is cleared and refilled rather than replaced, because loadAppProxySet
        // sends the same AppProxySet object it passed in.
        existingApps.clear();
        existingApps.addAll(installedApps.values());
    }

    /**
     * Iterator.remove is needed here: removing through the list during a for-each walk would throw
     * ConcurrentModificationException.
     */
    public void removeUnselectedApps(List<CommonModel.AppProxyInfo> appList){
        Iterator<CommonModel.AppProxyInfo> iterator = appList.iterator();
        while (iterator.hasNext()) {
            CommonModel.AppProxyInfo app = iterator.next();
            if(app.selected == false){
                iterator.remove();
            }
        }
    }

    /**
     * Wraps one protocol's run so that a failure is only logged, letting runBench go on to the
     * next protocol and still reset the testing state.
     */
    private void safeBench( final String protocol, final List<String> groupIds){
        try{
            benchServers(protocol, groupIds);
        }catch(Exception e){
            Log.e("AiongActivity","doDownloadTest error");
            e.printStackTrace();
        }
    }

    /**
     * Benchmarks, for a single protocol and one at a time, every server whose address matches one
     * of the given group ids. Each result goes onto the server object for the page and into
     * ServerStats keyed by group id, and ServerStats is saved once after the loop.
     */
    private void benchServers(final String protocol, final List<String> groupIds){

        // Both are loaded from storage, so the servers tested are those refreshServers last saved,
        // which are only the enabled ones.
        CommonModel.ShadowSocksServers localServers = Utils.getData(EmptyActivity.this, CommonModel.ShadowSocksServers.class);
        CommonModel.ServerStats stats = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);

        CommonModel.CommonPref pref = Utils.getPref();


        int socksPort = pref.socksPort;
        boolean isSS = protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean isAiong = protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG);

        // AIONG runs use socksPortTest and SSNG runs socksPortTestSs; any other protocol keeps the
        // normal socksPort.
        if(isAiong)
        {
            socksPort = pref.socksPortTest;
        }
        else if(isSS){
            socksPort = pref.socksPortTestSs;
        }


        // One client for every download in this run; its timeouts cap each download at the
        // configured number of test seconds.
        OkHttpClient  defaultClient = buildSpeedTestClient(pref);

        for (final String groupId: groupIds) {
            // Checked once per group only, so after stopBench the servers of the current group
            // still finish.
            if (!benchAllowed)
                break;

            for (final ShadowSocksServer server: localServers.servers) {
                // The group id is compared with the server address, ignoring case, and every
                // matching server is tested.
                if (!server.address.equalsIgnoreCase(groupId)) {
                    continue;
                }
                final CommonModel.LocalConnCfg cfg;
                try {
                    // true selects bench mode: buildConnCfg fetches a speed-test config, stops
                    // only the client processes and does not start the VPN.
                    cfg = buildConnCfg(server, true, protocol,null);
                } catch (Exception e) {
                    Log.e("AiongActivity", "bench conn cfg error", e);
                    continue;
                }
                if (cfg.aiongConnCfg == null) continue;//the server refused the node, buildConnCfg told why

                // The flag lets the page show that this server is being tested; it is cleared
                // after the measurement and the server is sent again.
                if(isAiong){
                    server.benchingAiong = true;
                }else{
                    server.benchingSsng = true;
                }
                sendToWeb("loadSingleServer", server);

                double bps = measureDownloadSpeed(server, cfg, stats, protocol, defaultClient, socksPort);

                // measureDownloadSpeed already stored this value through recordSpeed; it is stored
                // again here and also added to the per-protocol stats that get saved.
                ShadowSocksServer.ServerStat stat = new ShadowSocksServer.ServerStat();
                stat.downloadSpeedBps = bps;
                server.benchStats.put(protocol, stat);
                //将Bench的结果存入stats, 保存到本地
                stats.ensureProtocol(protocol)
                        .servers.put(server.groupId, stat);


                if(isAiong){
                    server.benchingAiong = false;
                }else{
                    server.benchingSsng = false;
                }
                sendToWeb("loadSingleServer", server);
            }
        }
        Utils.saveData(EmptyActivity.this, stats);
    }
    /**
     * Starts one PingThread per enabled server and polls every 500 ms until all have finished or
     * the wait budget runs out. It then saves the stats under the shared lock and uploads the
     * results the first time.
     */
    private void  pingAllServers(CommonModel.ShadowSocksServers servers, CommonModel.ServerStats stats){
        List<PingThread> pingThreads = new ArrayList<>();
        for (ShadowSocksServer server: servers.servers) {
            if(server.on==false)continue;
            PingThread pt = new PingThread(server, stats);
            pingThreads.add(pt);
            pt.start();
        }
        int maxWaitMs = 3200;
        int checkInt = 500;
        long timeWaitedMs = 0;
        // With 500 ms steps and a 3200 ms limit, checks fall at 500 through 3000 and a last one at
        // 3500, so waiting ends by about 3.5 s. Threads still alive then are not joined.
        while(timeWaitedMs < maxWaitMs)
        {
            try{
                Thread.sleep(checkInt);
                timeWaitedMs += checkInt;
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            boolean allDone = true;
            for (PingThread p: pingThreads){
                if(p.isAlive())
                {
                    allDone = false;
                    break;
                }
            }
            if(allDone) {
                Log.i("AiongActivity","all ping test done " + timeWaitedMs);
                break;
            }
        }

        Log.i("AiongActivity","ping done " +timeWaitedMs);

        synchronized (stats) {
            Utils.saveData(EmptyActivity.this, stats);
        }
        if(benchResultSent == false)
            uploadBenchResult();
        benchResultSent = true;
    }
    /**
     * Merges every protocol's per-group stats into one result per group id. For example, PING {g1:
     * ping 40} and AIONG {g1: 2,000,000} give a single g1 entry with speedPing 40 and speedAiong
     * 2,000,000. A protocol other than the three named only creates the entry with its groupId.
     */
    public Map<String, CommonModel.BenchServerResult> collectBenchResults(){
        //将所有的PING\SS\TTNG的测试结果收集到一份报告Map, key是服务器Group
        CommonModel.ServerStats stats = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);
        Map<String, CommonModel.BenchServerResult>  benchResults = new HashMap<>();

        for(Map.Entry<String, CommonModel.ServerStatProtocol> e: stats.protocolStats.entrySet()) {
            String protocol = e.getKey();
            for (Map.Entry<String, ShadowSocksServer.ServerStat > ping : e.getValue().servers.entrySet()) {
                String groupId = ping.getKey();
                ShadowSocksServer.ServerStat stat = ping.getValue();
                CommonModel.BenchServerResult r = benchResults.get(groupId);
                if(r == null){
                    r = new CommonModel.BenchServerResult();
                    benchResults.put(groupId, r);
                }
                r.groupId = groupId;
                if(protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG))
                {
                    r.speedAiong = stat.downloadSpeedBps;
                }
                else if(protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG))
                {
                    r.speedSsng = stat.downloadSpeedBps;
                }
                else if(protocol.equalsIgnoreCase(CommonModel.CommonPref.PING))
                {
                    r.speedPing = stat.ping;
                }
            }
        }
        return benchResults;
    }

    /**
     * Runs on a new thread because the request is synchronous. It posts all merged results with
     * the saved credentials, when a user exists, and the client IP last saved from the page's
     * config.
     */
    public void uploadBenchResult(){
        new Thread(){
            @Override
            public void run(){
                CommonModel.CommonPref pref = Utils.getPref();
                CommonModel.BenchResult benchResult = new CommonModel.BenchResult();
                if(pref.user != null){
                    benchResult.userName = pref.user.userName;
                    benchResult.userPass = pref.user.userPass;
                }
                //将三个测速结果收集到同一个pojo
                Map<String, CommonModel.BenchServerResult> benchResults = collectBenchResults();
                benchResult.serverResults.addAll(benchResults.values());


                CommonModel.WebCfgToClient webCfgToClient = Utils.getData(EmptyActivity.this, CommonModel.WebCfgToClient.class);
                benchResult.clientIp = webCfgToClient.myIp;

                AioHttp.SyncRequest req = AioHttp.newSyncRequest(ServerConfig.rootUrl + "/benchResult");
                req.addFormField("benchResult",JsonUtils.toJson(benchResult));
                req.execute();
            }
        }.start();
    }
    @Override
    protected void onActivityResult(int requestCodeIn, int resultCode, Intent data) {
        // Both the system consent flow and startVpn's direct call arrive here with the same code.
        if (requestCodeIn == requestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, AioVpnService.class);
                // All extras of the returned data are copied; from startVpn they hold the
                // localConnCfg JSON.
                if(data != null){
                    intent.putExtras(data.getExtras());
                }else if(lastConnCfg != null){//没有返回数据时使用最近一次的连接配置
                    intent.putExtra("localConnCfg", JsonUtils.toJson(lastConnCfg));
                }
                // Only RESULT_OK starts the service; a refusal just asks the user to retry.
                startService(intent);
            } else {
                promptError("请重试");
            }
        }
    }
    /**
     * Gives the server an entry for the protocol: the cached stat for its group id when one
     * exists, otherwise an empty ServerStat, so the page always finds all three protocol keys.
     */
    private void loadBenchStat( CommonModel.ServerStats cachedStats, ShadowSocksServer server, String protocol){
        CommonModel.ServerStatProtocol st = cachedStats.protocolStats.get(protocol);
        if(st == null){
            server.benchStats.put(protocol, new ShadowSocksServer.ServerStat());
            return;
        }
        ShadowSocksServer.ServerStat stat = st.servers.get(server.groupId);
        if(stat == null){
            server.benchStats.put(protocol, new ShadowSocksServer.ServerStat());
            return;
        }
        server.benchStats.put(protocol, stat);
    }
    /**
     * Fetches the server list, keeps the enabled servers with their cached stats, prunes stale
     * stats, saves and shows the list, then pings every listed server.
     */
    public void refreshServers(){
        CommonModel.CommonPref pref = Utils.getPref();
        String userName = "";
        String password = "";
        if(pref.user != null){
            userName = pref.user.userName;
            password = pref.user.userPass;
        }
        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/configAiong")
                .addParam("packagename", getPackageName())
                .addParam("showCn", "true")
                .addParam("platform", "android")
                .addParam("userName", userName)
                .addParam("password", password);
        req.enqueue(new Callback(
                new Callback.SuccessCallback(){
                    public void onSuccess(String jsonStr){
                        Log.i("AiongActivity","RefreshServers onSuccess "+ jsonStr);
                        CommonModel.ConfigAiongClient config = JsonUtils.fromJson(jsonStr, CommonModel.ConfigAiongClient.class);
                        Log.i("AiongActivity","RefreshServers after onSuccess "+ jsonStr);
                        // The list arrives Base64-encoded in the res field and is parsed a second
                        // time after decoding.
                        String json = Utils.decodeBase64(config.res);
                        CommonModel.ShadowSocksServers servers = JsonUtils.fromJson(json, CommonModel.ShadowSocksServers.class);

                        CommonModel.ShadowSocksServers toClient = new CommonModel.ShadowSocksServers();
                        CommonModel.ServerStats cachedStats = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);

                        // Group ids of the enabled servers; used below to decide which cached
                        // stats are still relevant.
                        Set<String> groupIds = new HashSet<>();

                        for (ShadowSocksServer server: servers.servers) {
                            if(server.on == false)continue;
                            groupIds.add(server.groupId);
                            loadBenchStat(cachedStats, server, CommonModel.CommonPref.AIONG);
                            loadBenchStat(cachedStats, server, CommonModel.CommonPref.SSNG);
                            loadBenchStat(cachedStats, server, CommonModel.CommonPref.PING);
                            toClient.servers.add(server);
                        }

                        //Clean cachedStats
                        for(Map.Entry<String, CommonModel.ServerStatProtocol> e: cachedStats.protocolStats.entrySet()) {
                            CommonModel.ServerStatProtocol protocol = e.getValue();
                            // Pruning starts only when a protocol's map holds more than twice as
                            // many entries as the server list, counting disabled servers. With 10
                            // servers, 21 entries trigger removal of every group not enabled now,
                            // while 20 entries are left untouched.
                            if(protocol.servers.size() > servers.servers.size() * 2){
                                //Iterate the removal
                                Iterator<Map.Entry<String, ShadowSocksServer.ServerStat>> iterator = protocol.servers.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, ShadowSocksServer.ServerStat> key = iterator.next();
                                    if(!groupIds.contains(key.getKey())) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }

                        // Written here and again at the end of pingAllServers, which adds the new
                        // ping results to this same object.
                        Utils.saveData(EmptyActivity.this, cachedStats);

                        sendToWeb("loadServers", toClient);
                        // benchServers reloads this saved list, so only enabled servers can be
                        // benchmarked.
                        Utils.saveData(EmptyActivity.this, toClient);

                        // Runs inside the success callback, which therefore blocks for up to about
                        // 3.5 s while the pings complete.
                        pingAllServers(toClient, cachedStats);
                    }
                }));
    }


    /**
     * Chooses the root URL from manifest meta-data by the device's configured country: "CN" or
     * "156" selects RootInit, and any other country selects planB. Returns true when planB was
     * chosen. onCreate calls it before loadWeb or any request reads ServerConfig.rootUrl.
     */
    public boolean initRootUrl(){
        Locale currentLocale = getResources().getConfiguration().locale;
        boolean planB = !currentLocale.getCountry().equalsIgnoreCase("CN") && !currentLocale.getCountry().equalsIgnoreCase("156");
        if(planB)
        {
            ServerConfig.rootUrl = ManifestUtils.getMetaValue(EmptyActivity.this,"planB");
        }
        else{
            ServerConfig.rootUrl = ManifestUtils.getMetaValue(EmptyActivity.this,"RootInit");
        }
        return planB;
    }
    //将客户端信息发给服务器, 并把返回的初始配置传给Web
    public void fetchInitCfg() {
        CommonModel.CommonPref pref = Utils.getPref();
        CommonModel.ClientInfo clientInfo = new CommonModel.ClientInfo();
        if(pref.user != null){
            clientInfo.userName = pref.user.userName;
            clientInfo.userPass = pref.user.userPass;
        }
        clientInfo.installTs = pref.installTs;
        clientInfo.locale = Locale.getDefault().toString();
        clientInfo.packageName = getPackageName();
        // A fixed value sent to the server, not read from the installed package.
        clientInfo.versionCode = 129;
        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl +"/getAiongInitCfg");
        req.addParam("clientInfo", JsonUtils.toJson(clientInfo));
        req.enqueue(new Callback(new Callback.SuccessCallback(){
            public void onSuccess(String jsonstr){
                CommonModel.ServerInitCfg serverInitCfg = JsonUtils.fromJson(jsonstr, CommonModel.ServerInitCfg.class);
                sendToWeb("clientInitCfg", serverInitCfg);
            }
        }));
    }
    /**
     * Validates the new password locally, then sends it Base64-encoded together with the current
     * credentials. On success, the encoded value becomes the saved password and onLoginSuccess
     * saves and refreshes the page. A logged-in user is required, since pref.user is dereferenced.
     */
    public void changePassword(final CommonModel.WebForm form){
//验证新密码, 向服务器请求
        if(form.newPass == null || form.newPass.trim().equalsIgnoreCase("")){
            promptMsg("密码不能为空");
            return;
        }
        if(form.newPass.trim().equals(form.newPassConfirm.trim()) == false){
            promptMsg("确认密码和输入的密码不同");
            return;
        }
        // The untrimmed text is what gets encoded and sent, even though the checks above compared
        // trimmed values.
        form.newPass = Utils.encodeBase64(form.newPass);
        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/user/changepwd");
        CommonModel.CommonPref pref = Utils.getPref();
        req.addParam("userName", pref.user.userName);
        req.addParam("password", pref.user.userPass);
        req.addParam("newPassword", form.newPass);
        req.addParam("packageName",getPackageName());
        req.enqueue(new Callback(
                new Callback.SuccessCallback(){
                    public void onSuccess(String jsonStr){
                        AioResult result = JsonUtils.fromJson(jsonStr, AioResult.class);
                        // A failure reply or an unparsable one is dropped without a prompt.
                        if(result == null || !result.isSuccess()){
                            return;
                        }
                        promptMsg("密码修改成功");
                        CommonModel.CommonPref pref = Utils.getPref();
                        pref.user.userPass = form.newPass;
                        onLoginSuccess(pref.user);

                    }
                }
        ));
    }
    /**
     * Verifies a saved user with the server in the background, using register=false. Any reply
     * tells the page the remote check is done, and a reply reporting failure also brings up the
     * login screen. Network errors are ignored, so an offline start keeps the saved login.
     */
    public void remoteLogin(final CommonModel.User user){
        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/user/register");

        req.addParam("userName", user.userName);
        req.addParam("password", user.userPass);
        req.addParam("register", "false");
        req.enqueue(new Callback(
                new Callback.SuccessCallback(){
                    public void onSuccess(String jsonStr){
                        if(jsonStr != null){
                            sendToWeb("loginRemoteChecked", "");
                        }

                        AioResult result = JsonUtils.fromJson(jsonStr, AioResult.class);
                        if(jsonStr != null && !result.isSuccess()){
                            sendToWeb("showLogin","");
                        }
                    }
                },
                new Callback.ErrorCallback(){
                    @Override
                    public void onError(){
                    }
                }
        ));
    }
    /**
     * Without a saved user, the page gets both showLogin and loginRemoteChecked, so it does not
     * wait for a check. With one, the page is logged in at once from the saved data and the server
     * check follows.
     */
    public void checkLogin(){
        CommonModel.CommonPref pref = Utils.getPref();
        if(pref.user == null){
            sendToWeb("showLogin","");
            sendToWeb("loginRemoteChecked","");
            return;
        }
        onLoginSuccess(pref.user);
        remoteLogin(pref.user);
    }
    /**
     * Registers with the trimmed name and the Base64 of the trimmed password, plus device id and
     * client web config. Success logs in with the same credentials; any failure reply is shown as
     * an existing user.
     */
    public void register(final CommonModel.WebForm form){
        final CommonModel.User user = new CommonModel.User();
        user.userName = form.userName.trim();
        user.userPass = Utils.encodeBase64(form.password.trim());
        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/user/register");

        req.addParam("userName", user.userName);
        req.addParam("password", user.userPass);
        req.addParam("register", "true");
        req.addParam("packageName",getPackageName());
        req.addParam("deviceId", Utils.getData(this,"oaid"));
        req.addParam("clientWebCfg",JsonUtils.toJson(this.buildWebCfg()));


        req.enqueue(new Callback(
                new Callback.SuccessCallback(){
                    public void onSuccess(String jsonStr){
                        AioResult result = JsonUtils.fromJson(jsonStr, AioResult.class);
                        if(result != null && result.isSuccess()){
                            onLoginSuccess(user);
                            promptMsg("注册成功");
                        }else if(result != null && !result.isSuccess()){
                            promptError("用户已存在");
                        }
                    }
                }
        ));
    }
    /**
     * The single place where a user becomes current: it is saved in preferences, then the page is
     * told about the login and given the user.
     */
    public void onLoginSuccess(CommonModel.User user)  {
        CommonModel.CommonPref pref = Utils.getPref();
        pref.user = user;
        Utils.savePref(pref);
        sendToWeb("successLogin","");
        sendToWeb("loadUser", user);
    }
    /**
     * Uses the registration endpoint with register=false. Success saves the user; error codes 212
     * and 213 show the wrong-credentials prompt, and other failures show nothing.
     */
    public void login(final CommonModel.WebForm form){
        final CommonModel.User user = new CommonModel.User();
        user.userName = form.userName.trim();
        user.userPass = Utils.encodeBase64(form.password.trim());


        AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/user/register");

        req.addParam("userName", user.userName);
        req.addParam("password", user.userPass);
        req.addParam("register", "false");

        req.enqueue(new Callback(
                new Callback.SuccessCallback(){
                    public void onSuccess(String jsonStr){
                        AioResult result = JsonUtils.fromJson(jsonStr, AioResult.class);
                        if(result != null && result.isSuccess()){
                            onLoginSuccess(user);
                        }else if(result != null && !result.isSuccess()){
                            if(result.errCode ==212 || result.errCode == 213){
                                promptMsg("用户不存在或密码错误");
                                return;
                            }
                        }
                    }
                }));
    }
    /**
     * setPlatform must run in the page before anything else is sent, so the rest of start-up runs
     * in the evaluateJavascript callback, which fires after the script is evaluated. The order
     * there is platform config, then preferences (which set installTs), server list, login check,
     * and finally init config, which reads installTs.
     */
    public void initPlatform(){


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView w = findViewById(R.id.mainWebView);
                w.evaluateJavascript(
                        "setPlatform('android');",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("AiongActivity", "setPlatform callback");

                                CommonModel.PlatformCfg platformCfg = new CommonModel.PlatformCfg();
                                platformCfg.rootUrl = ServerConfig.rootUrl;
                                platformCfg.clientWebCfg = buildWebCfg();
                                sendToWeb("loadPlatformCfg", platformCfg);
                                initPref();
                                refreshServers();
                                checkLogin();
                                fetchInitCfg();
                            }
                        });
            }
        });
    }
    /**
     * Shows a plain message through the page's msgPrompt; promptError below differs only by
     * setting type to error.
     */
    public void promptMsg(String msg){
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msg = msg;
        sendToWeb("msgPrompt", msgPrompt);

    }
    public void promptError(String msg){
        CommonModel.MsgPrompt msgPrompt = new CommonModel.MsgPrompt();
        msgPrompt.msg = msg;
        msgPrompt.type = "error";
        sendToWeb("msgPrompt", msgPrompt);
    }
    /**
     * Sets installTs only on the first run; later runs keep the saved value, and the page receives
     * the preferences before they are written back.
     */
    public void initPref(){
        CommonModel.CommonPref webPref = Utils.getPref();
        if(webPref.installTs == 0){
            webPref.installTs = System.currentTimeMillis();
        }
        sendToWeb("loadPref", webPref);
        Utils.savePref(webPref);
    }
    public void saveWebCfg(CommonModel.WebCfgToClient webCfg){
        Utils.saveData(EmptyActivity.this, webCfg);
    }
    /**
     * A second press within 2000 ms exits. For example, a press at t=0 only prompts, another at
     * t=1500 exits, and one at t=2500 would prompt again.
     */
    @Override
    public void onBackPressed(){
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            sendToWeb("androidBackPressed","");
            lastBackPressTime = currentTime;
            promptMsg("再按一次退出应用");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        instance = this;
        initRootUrl();
    }
    /**
     * Configures the WebView once and loads the page from the root URL, with the current time as a
     * query value so each load gets a fresh address. When the dev flag is on, remote debugging is
     * enabled and a fixed development address is loaded instead.
     */
    public void loadWeb(){
        if(webLoaded)return;
        webLoaded = true;
        Log.i("AiongActivity","checkAndLoadWeb now load web");

        WebView webView = findViewById(R.id.mainWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        if(isDevFlagOn()) WebView.setWebContentsDebuggingEnabled(true);//Debug Web on Chrome Console

        // Exposes MainWebJsHandler to the page's scripts under the name androidWeb.
        webView.addJavascriptInterface(new MainWebJsHandler(), "androidWeb");
        webView.removeJavascriptInterface("androidWebss");
        String indexUrl = String.format("%s/web/aiongwebnative/index.html?t=%s", ServerConfig.rootUrl, System.currentTimeMillis());
        if(isDevFlagOn())indexUrl = "http://192.168.3.22:3002";
        webView.loadUrl(indexUrl);

    }

    @Override
    public void onResume(){
        super.onResume();
        loadWeb();
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    /**
     * runBench blocks on network calls and sleeps, so this entry point runs it on a new thread.
     */
    public void startBenchThread(final String protocol, final List<String> groupIds){
        Thread bt =new Thread(){
            @Override
            public void run(){
                runBench(protocol, groupIds);
            }
        };
        bt.start();
    }

    /**
     * Only clears the flag; the server being measured and the rest of its group still complete.
     */
    public void stopBench(){
        benchAllowed = false;
        promptMsg("测速即将停止");
    }

    /**
     * Pushes one key/value pair to the page; runBench uses it to switch the testing state between
     * "1" and "0".
     */
    public void setClientState(String key, Object value){
        CommonModel.ClientState state = new CommonModel.ClientState();
        state.mKey = key;
        state.mValue = value;
        sendToWeb("updateClientState", state);
    }

    /**
     * ALL benchmarks AIONG and then SSNG when enableSsng is set. An unknown protocol runs nothing
     * but still toggles the testing state. It runs on the caller's thread, so startBenchThread is
     * the entry point for background use.
     */
    public void runBench( final String protocol, final List<String> groupIds) {
        benchAllowed = true;
        benchRunning = true;
            //stop the running clients before benchmarking
            stopVpn(false);
            CommonModel.CommonPref pref = Utils.getPref();
            setClientState("testing", "1");
            if (protocol.equalsIgnoreCase("ALL")) {
                safeBench(CommonModel.CommonPref.AIONG, groupIds);
                if (pref.enableSsng)
                    safeBench(CommonModel.CommonPref.SSNG, groupIds);

            } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG)) {
                safeBench(CommonModel.CommonPref.AIONG, groupIds);
            } else if (protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG)) {
                safeBench(CommonModel.CommonPref.SSNG, groupIds);
            }

            setClientState("testing", "0");
            benchRunning = false;
            promptMsg("测速已完成");

    }
    /**
     * Scans the running services for AioVpnService by class name; stopVpn uses the answer to
     * decide whether to broadcast the close request.
     */
    public boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Opens this app's store page through a market URI; when nothing handles it, a toast is shown,
     * posted to the UI thread.
     */
    public void openMarket() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id="+ getPackageName()));
        try {
            startActivity(i);
        } catch (Exception e) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EmptyActivity.this, "无法打开应用市场,或许您没有安装Google Play", Toast.LENGTH_SHORT).show();

                        }
                    }
            );

        }
    }
    /**
     * True only when the DEV_FLAG meta-data value equals "on", ignoring case; a missing value
     * gives false.
     */
    public boolean isDevFlagOn(){
        String devFlag = ManifestUtils.getMetaValue(EmptyActivity.this,"DEV_FLAG");
        return (devFlag != null && devFlag.equalsIgnoreCase("on"));
    }
    /**
     * Rate in bytes per second: bytes times 1000 over elapsed milliseconds. For example, 3,000,000
     * bytes in 1500 ms gives 2,000,000. Zero bytes or zero elapsed time return 0, which also
     * avoids dividing by zero.
     */
    double calcSpeed(long downloadedBytes, long startTimeMs, long endTimeMs){
        if(downloadedBytes==0 || startTimeMs == endTimeMs){
            return 0;
        }
        return (double)downloadedBytes * 1000.0/(double)(endTimeMs-startTimeMs);
    }
    /**
     * Ignores calls while another smart connect is in progress, and can stop benchmarking first
     * when stopBenchWhenConnect is set. Any exception from smartConnect becomes the "no connection
     * found" error prompt.
     */
    public void startSmartConnect( final String protocol){
        if(smartConnecting == true)return;
        smartConnecting = true;
        try
        {
            CommonModel.CommonPref pref = Utils.getPref();
            if(pref.stopBenchWhenConnect)
                benchAllowed = false;
            smartConnect(protocol);

        }catch(Exception e)
        {
            e.printStackTrace();
            promptError("没有发现可用连接,请重试");
        }
        smartConnecting = false;
    }

    /**
     * The page's preferences replace the stored ones, except user and ignoreVersion, which are
     * carried over from storage so a page save cannot drop them.
     */
    public void savePref(final CommonModel.CommonPref webPref){
        CommonModel.CommonPref localPref = Utils.getPref();
        webPref.user = localPref.user;
        webPref.ignoreVersion = localPref.ignoreVersion;
        Utils.savePref(webPref);
        promptMsg("配置已保存");
    }
    /**
     * Gathers the stored device identifiers for the page and the register request; usePayGate is
     * always true here.
     */
    public CommonModel.ClientWebCfg buildWebCfg(){
        CommonModel.ClientWebCfg clientWebCfg = new CommonModel.ClientWebCfg();
        clientWebCfg.usePayGate = true;
        clientWebCfg.deviceId =  Utils.getData(this,"oaid");
        clientWebCfg.androidOaid = Utils.getData(this,"androidOaid");
        return clientWebCfg;
    }
    public void proceedBuy(JsonObject data){
        Intent intent = new Intent();
        intent.setAction("com.calletro.ocvpnaio.aiong.pay.pingpppay");
        intent.putExtra("buyData", JsonUtils.toJson(data));
        intent.putExtra("usePayGate", true);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e("AiongActivity", "ProceedBuy startActivity err",e);
            e.printStackTrace();
        }
    }
    /**
     * All four timeouts equal downloadTestSeconds, and the call timeout bounds the entire
     * download. Traffic goes through the local HTTP proxy on httpPort, so it passes through
     * whichever client is running. Retries and caching are off, so each test is one fresh
     * transfer.
     */
    public OkHttpClient buildSpeedTestClient(CommonModel.CommonPref pref){
        int testSeconds = pref.downloadTestSeconds;
        return new OkHttpClient.Builder()
                .callTimeout(testSeconds, TimeUnit.SECONDS)
                .connectTimeout(testSeconds,TimeUnit.SECONDS)
                .readTimeout(testSeconds,TimeUnit.SECONDS)
                .writeTimeout(testSeconds,TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cache(null)
                .proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress("127.0.0.1",pref.httpPort)))
                .build();
    }
    /**
     * Sends the cached ping results to the server and receives candidate configs. It tests them in
     * order and connects the first one faster than minSpeedTestBps. Everything runs synchronously
     * on the caller's thread, and a logged-in user is required.
     */
    public void smartConnect(String protocol){
        promptMsg("开始智选连接,筛选节点中");
        AioHttp.SyncRequest req = AioHttp.newSyncRequest(ServerConfig.rootUrl + "/smartconnaiongcfg");

        CommonModel.SmartConnParam param = new CommonModel.SmartConnParam();
        CommonModel.ServerStats stats = Utils.getData(EmptyActivity.this, CommonModel.ServerStats.class);
        if(stats.protocolStats.containsKey(CommonModel.CommonPref.PING)){
            Map<String, ShadowSocksServer.ServerStat> servers = stats.protocolStats.get(CommonModel.CommonPref.PING).servers;
            if(servers != null){
                for (Map.Entry<String, ShadowSocksServer.ServerStat> entry : servers.entrySet()) {
                    CommonModel.BenchServerResult result = new CommonModel.BenchServerResult();
                    result.groupId = entry.getKey();
                    result.speedPing = entry.getValue().ping;
                    param.serverBenches.add(result);
                }
            }
        }
        CommonModel.CommonPref pref = Utils.getPref();
        int defaultTestSocksPort = pref.socksPortTest;
        req.addFormField("userName", pref.user.userName);
        req.addFormField("password", pref.user.userPass);
        req.addFormField("rootServer",ServerConfig.rootUrl);
        req.addFormField("smartConnParam", JsonUtils.toJson(param));

        String jsonRes = req.execute();
        CommonModel.SmartConnAiong smartConnAiong = JsonUtils.fromJson(jsonRes, CommonModel.SmartConnAiong.class);
        if(smartConnAiong.code != 0){
            promptError(smartConnAiong.desc);
            return;
        }

        boolean is_connected = false;
        if(smartConnAiong.connCfgs != null && smartConnAiong.connCfgs.isEmpty() == false )
        {
            OkHttpClient  downloadClient = buildSpeedTestClient(pref);
            for (CommonModel.AiongConnCfg aiongConnCfg : smartConnAiong.connCfgs) {
                // The copy is marked isSmartTest to keep its speeds off the page, and it is reused
                // for the real connection below, so no second config fetch happens.
                CommonModel.AiongConnCfg configCopy = JsonUtils.copy(aiongConnCfg, CommonModel.AiongConnCfg.class);
                configCopy.isSmartTest = true;
                CommonModel.LocalConnCfg lc = buildConnCfg(aiongConnCfg.server, true,protocol,configCopy);
                // For example, with minSpeedTestBps 500,000 and candidates measuring 300,000 and
                // then 800,000, the second one is connected and the loop stops.
                double bps = measureDownloadSpeed(aiongConnCfg.server,lc,stats,protocol,downloadClient,defaultTestSocksPort);
                if(bps > smartConnAiong.minSpeedTestBps ){
                    // Called again with false, this stops the core as well and starts the VPN with
                    // the tested config.
                    buildConnCfg(aiongConnCfg.server, false,protocol,configCopy);
                    is_connected = true;
                    break;
                }
            }
        }
        else{
            promptMsg( "没有发现可用连接,请重试");
            return;
        }



        if(is_connected) {
            promptMsg( "智选连接已完成");
        }
        else{
            promptMsg( "未发现有效节点,请重试");
        }
    }
    /**
     * Resolves the host, then times InetAddress.isReachable, so DNS time is not counted. Returns
     * the elapsed milliseconds on success, and the timeout value when the host does not answer,
     * cannot be resolved (for example, with no network) or throws.
     */
    public long pingAddress(String addr, int defaultTimeoutMs){
        long ts = defaultTimeoutMs;
        try{
            InetAddress address = InetAddress.getByName(addr);
            long startTimeMilli = System.currentTimeMillis();
            if(address.isReachable(defaultTimeoutMs)){
                ts = System.currentTimeMillis() - startTimeMilli;
            }

        }catch (UnknownHostException e){
            Log.e("AiongActivity", "pingAddr UnknownHostException "+addr);
            //没有网络时
        }
        catch (IOException e) {
        }
        return ts;
    }
    /**
     * Ignores calls while one is in progress and swallows exceptions from buildConnCfg, so only
     * its prompts reach the user.
     */
    public void connectServerGuarded(final ShadowSocksServer server, final  boolean is_for_speed_test,  String protocol, CommonModel.AiongConnCfg aiongConnCfg){
        if(connectGuard == true)return;
        connectGuard = true;
        try
        {
            buildConnCfg(server, is_for_speed_test, protocol, aiongConnCfg);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        connectGuard = false;
    }

    /**
     * Builds the local connection config, fetching it from the server when none is given. A
     * non-zero reply code is shown and yields a config with a null aiongConnCfg, which callers
     * check. Otherwise it fills the runtime extras, picks the SOCKS port and stops running
     * processes. The result is recorded as lastConnCfg, and the VPN is started only when this is
     * not a speed test.
     */
    public CommonModel.LocalConnCfg buildConnCfg(ShadowSocksServer server, boolean is_for_speed_test, String protocol, CommonModel.AiongConnCfg aiongConnCfg){
        CommonModel.CommonPref pref = Utils.getPref();
        boolean isSS = protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG);
        boolean isAiong = protocol.equalsIgnoreCase(CommonModel.CommonPref.AIONG);

        if(aiongConnCfg == null) {
            // execute() is used and its reply parsed directly, so the call waits for the server
            // here.
            AioHttp.AsyncRequest req = AioHttp.newAsyncRequest(ServerConfig.rootUrl + "/connaiongcfg");
            req.addParam("userName", pref.user.userName);
            req.addParam("password", pref.user.userPass);
            req.addParam("rootServer", ServerConfig.rootUrl);
            req.addParam("nodeAddr", server.address);
            req.addParam("forSpeedTest", is_for_speed_test);
            req.addParam("protocol", protocol);
            req.addParam("quicVersion", "2");
            String jsonRes = req.execute();
            aiongConnCfg = JsonUtils.fromJson(jsonRes, CommonModel.AiongConnCfg.class);
        }

        CommonModel.LocalConnCfg lc = new CommonModel.LocalConnCfg();
        if(aiongConnCfg.code != 0){
            promptMsg(aiongConnCfg.desc);
            return lc;
        }
        boolean enableUdp = pref.enableUdp;
        // UDP stays on only when both the preference and the server allow it.
        if(aiongConnCfg.udpValid == false)
            enableUdp = false;

        //build the runtime parameters
        CommonModel.ConnExtraToQuicServer connExtraToQuicServer = new CommonModel.ConnExtraToQuicServer();
        connExtraToQuicServer.conn_ts = aiongConnCfg.connTs;
        connExtraToQuicServer.root_server = ServerConfig.rootUrl;
        connExtraToQuicServer.node_addr = server.address;
        // Each server tuple is copied into the client-side structure with snake_case fields,
        // keeping its order.
        for(CommonModel.AiongConnCfgServerTuple t : aiongConnCfg.serverTuples) {
            CommonModel.AiongConnCfgServerTupleClient tc = new CommonModel.AiongConnCfgServerTupleClient();
            tc.server_port = t.port;
            tc.server_host = t.address;
            tc.server_index = t.serverIndex;
            tc.quic_port = t.quicPort;
            connExtraToQuicServer.server_tuples.add(tc);
        }

        connExtraToQuicServer.is_for_speed_test = is_for_speed_test;
        if(is_for_speed_test)
            connExtraToQuicServer.speed_test_dst_host = aiongConnCfg.downloadTestHostname;

        // Protocols other than AIONG and SSNG keep port 0.
        int socksPort = 0;
        if (isAiong) {
            socksPort = is_for_speed_test ? pref.socksPortTest : pref.socksPort;
        } else if (isSS) {
            socksPort = is_for_speed_test ? pref.socksPortTestSs : pref.socksPortSs;
        }

        // A speed test stops only the client processes. A real connection also kills the core and
        // asks a running VPN service to close before the new one starts.
        stopVpn(!is_for_speed_test);

        lc.server = server;
        lc.forBench = is_for_speed_test;
        lc.protocol = protocol;
        lc.aiongConnCfg = aiongConnCfg;
        lc.connExtra = connExtraToQuicServer;
        lc.socksPort = socksPort;
        lc.user = pref.user;
        lc.enableUdp = enableUdp;
        lc.enableHttp = pref.enableHttp;
        lc.httpPort = pref.httpPort;
        lc.deviceId = Utils.getData(this.getApplicationContext(),"oaid");
        // Recorded for speed tests too, so a later consent result without data uses the most
        // recent config of either kind.
        lastConnCfg = lc;

        String benchLabel = is_for_speed_test? "测速: ":"";
        // Speed-test configs are only returned; measureDownloadSpeed starts the local client
        // itself.
        if(!lc.forBench) {
            startVpn(lc);
            promptMsg( String.format("%s已连接到%s", benchLabel, server.city));
        }

        return lc;
    }
    /**
     * VpnService.prepare returns a consent intent when permission has not been granted yet, and
     * the result then comes back through onActivityResult. A null intent means permission already
     * exists, so the same handler is invoked directly with RESULT_OK.
     */
    public void startVpn(CommonModel.LocalConnCfg localConnCfg){

        Intent intent = VpnService.prepare(this);
        if(intent != null){
            intent.putExtra("localConnCfg", JsonUtils.toJson(localConnCfg));

            startActivityForResult(intent, requestCode);
        }
        else{
            intent = new Intent();
            intent.putExtra("localConnCfg", JsonUtils.toJson(localConnCfg));
            onActivityResult(requestCode, RESULT_OK, intent);//VPN permission already granted
        }
    }

    /**
     * The view is looked up on the calling thread and only the evaluation is posted to the UI
     * thread, which lets the ping, bench and callback threads call this directly.
     */
    public void sendToWeb(String cmd, Object obj){
        CommonModel.ToWebObj resp = new CommonModel.ToWebObj();
        resp.cmd = cmd;
        resp.obj = obj;

        final WebView w = findViewById(R.id.mainWebView);
        final String js = "handleCmdJson('JSON_STR');"
                .replace("JSON_STR",new Gson().toJson(resp).replace("\\", "\\\\"));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                w.evaluateJavascript(
                        js,
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });

    }
    /**
     * Always clears vpnRunning and kills the client processes. With killCore, it also kills the
     * core processes and broadcasts ocvpnaio.close, but only when AioVpnService is among the
     * running services.
     */
    public void stopVpn(boolean killCore){
        vpnRunning = false;
        killClientProcesses(this);
        if(killCore){
            killCoreProcesses(this);
            if(isVpnServiceRunning()){
                sendBroadcast(new Intent("ocvpnaio.close"));
            }
        }
    }

}
