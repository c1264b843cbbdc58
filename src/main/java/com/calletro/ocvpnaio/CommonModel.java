/*
 * Groups the plain data holders that travel as JSON: each nested static class has public fields
 * with defaults, and the only logic is one lookup helper and one toString. MainWebJsHandler turns
 * JavaScript message payloads into WebForm, AppProxySet, CommonPref and WebCfgToClient through
 * JsonUtils. That Gson has no naming policy, so every field name here is also its JSON key, and
 * renaming one breaks the payloads that use it. Each class has an implicit no-argument
 * constructor, which Gson starts from, so keys missing from the JSON keep the initializer values
 * shown.
 */
package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonModel {

    /**
     * Per-server statistics for one protocol, keyed by a string; the values are the same
     * ServerStat type that ShadowSocksServer.benchStats holds.
     */
    public static class ServerStatProtocol {
        public Map<String, ShadowSocksServer.ServerStat> servers = new HashMap<>();
    }

    public static class ServerStats {
        /**
         * Maps a protocol name to its per-server statistics; going through ensureProtocol instead
         * of get means a missing protocol never yields null.
         */
        public Map<String, ServerStatProtocol> protocolStats = new HashMap<>();

        /**
         * Returns the existing entry, or creates, stores and returns an empty one, so repeated
         * calls with the same name share one instance; e.g. ensureProtocol("aiong") twice gives
         * the same object. A null protocol goes straight to HashMap, which accepts null as a key.
         */
        public ServerStatProtocol ensureProtocol(String protocol) {
            ServerStatProtocol spp = protocolStats.get(protocol);
            if (spp == null) {
                spp = new ServerStatProtocol();
                protocolStats.put(protocol, spp);
            }
            return spp;
        }
    }

    public static class AppProxyInfo {
        public String packageName;
        public String appName;
        public boolean selected;
    }

    /**
     * Both app lists start empty rather than null, so callers can iterate them even when the JSON
     * omits them.
     */
    public static class AppProxySet {
        public boolean globalProxyEnabled = false;
        public boolean whitelistEnabled = false;
        public List<AppProxyInfo> whitelistApps = new ArrayList<>();
        public List<AppProxyInfo> blacklistApps = new ArrayList<>();
    }

    /**
     * The value is typed Object, so Gson writes it by its runtime type, but reading JSON back
     * yields generic values such as a map, list, string, boolean or double.
     */
    public static class ClientState {
        public String mKey;
        public Object mValue;
    }

    public static class MsgPrompt {
        public String msg;
        public String type;
    }

    /**
     * Command envelope with an arbitrary payload; its cmd key has the same name as the one
     * MainWebJsHandler reads from incoming messages.
     */
    public static class ToWebObj {
        public String cmd;
        public Object obj;
    }

    /**
     * 客户端到服务器之间的连接参数
     */
    public static class LocalConnCfg {
        public String protocol;
        public User user;
        public boolean enableHttp = false;
        /**
         * Same default port as CommonPref.httpPort, but HTTP is off by default here and on by
         * default there.
         */
        public int httpPort = 28080;
        public boolean enableUdp = true;
        public ShadowSocksServer server;
        public int socksPort;
        public boolean forBench;

        public AiongConnCfg aiongConnCfg;

        public ConnExtraToQuicServer connExtra;

        /**
         * Gson omits null fields by default, so starting from an empty string keeps this key
         * present in serialized output.
         */
        public String deviceId = "";
    }

    /**
     * Snake_case twin of AiongConnCfgServerTuple: the same host or address, index and two ports,
     * under snake_case keys because field names are used verbatim as JSON keys.
     */
    public static class AiongConnCfgServerTupleClient {
        public String server_host;
        public int server_index;
        public int quic_port;
        public int server_port;
    }

    /**
     * Extra connection data with snake_case keys; server_tuples starts empty, and this class
     * enforces no unit on conn_ts.
     */
    public static class ConnExtraToQuicServer {
        public String root_server;
        public String node_addr;

        public List<AiongConnCfgServerTupleClient> server_tuples = new ArrayList<>();

        public long conn_ts;

        public boolean enable_udp;
        public String speed_test_dst_host;
        public boolean is_for_speed_test;
    }

    public static class AiongConnCfgServerTuple {
        public int port;
        public String address;
        public int serverIndex;
        public int quicPort;
    }

    public static class AiongConnCfg {
        public String sec;
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
        public ShadowSocksServer server;
        public long connTs;
        public long expireTs;
        public boolean udpValid;
        public SsConnConfig ssConnCfg;
        public int code;
        public String desc;

        public String downloadTestFileUrl;
        public String downloadTestHostname;
        public long downloadTestMaxBs;
        public String serverName;
        public boolean isSmartTest;
        /**
         * ignoreCert stays true whenever the JSON omits it.
         */
        public boolean ignoreCert = true;
    }

    /**
     * One form type serves login, registration and password change in MainWebJsHandler, and each
     * reads only the fields it needs; unset ints stay 0 and unset strings stay null.
     */
    public static class WebForm {
        public String userName;
        public String password;

        public String passwordConfirm;
        public String newPass;
        public String newPassConfirm;
        public String resetPassMail;
        public String extendTime;
        public long extendTimeTs;
        public int extendBandwidthGB;
        public int subLevel;


        public int durationDays;
        public int durationBandwidthGB;
        public int addtionalBandwidthGB;
    }

    public static class ShadowSocksServers {
        public List<ShadowSocksServer> servers = new ArrayList<>();
    }

    public static class ServerInitCfg {
        /**
         * showPayment stays true when the key is missing.
         */
        public boolean showPayment = true;
    }

    public static class ClientInfo {
        public String userName;
        public String userPass;
        public String packageName;
        /**
         * platform starts as "android" and becomes null only if a payload sets it to null
         * explicitly.
         */
        public String platform = "android";

        public String locale;
        public int versionCode;

        public long installTs;
    }

    public static class ClientWebCfg {
        public String platform = "android";
        public String deviceId;
        public String androidOaid;
        public String os = "android";
        public boolean usePayGate;
        public String alipayScene = "app";
    }

    public static class PlatformCfg {
        public String rootUrl;
        public ClientWebCfg clientWebCfg;
    }

    public static class SmartConnAiong {
        public int code;
        public String desc;
        public List<AiongConnCfg> connCfgs = new ArrayList<>();
        /**
         * minSpeedTestBps stays 0 when the JSON omits it.
         */
        public int minSpeedTestBps = 0;
    }

    public static class BenchServerResult {
        public String address;
        public long speedPing;
        public double speedAiong;
        public double speedSsng;
        public String groupId;
    }

    public static class SmartConnParam {
        public String sourceIp;
        /**
         * maxPingExpect is 220 unless the JSON sets it; this class does not fix its unit.
         */
        public int maxPingExpect = 220;

        public List<BenchServerResult> serverBenches = new ArrayList<>();
    }

    public static class ConfigAiongClient {
        public String res;
    }

    public static class BenchResult {
        public String userName;
        public String userPass;
        public String clientIp;

        public List<BenchServerResult> serverResults = new ArrayList<>();

        /**
         * Prints all four fields; serverResults goes through List.toString, which calls toString
         * on each BenchServerResult.
         */
        @Override
        public String toString() {
            return "BenchResult [userName=" + userName + ", userPass="
                    + userPass + ", clientIp=" + clientIp + ", serverResults="
                    + serverResults + "]";
        }


    }

    public static class WebCfgToClient {
        public String myIp;
    }

    /**
     * Preferences exchanged with the page through savePref; Gson skips the static String
     * constants, so only the instance fields below are written or read.
     */
    public static class CommonPref {
        public static String CLIENT_SSNG = "ssngclient";
        public static String CLIENT_AIONG = "ttngclient";
        public static String CLIENT_UPX = "uproxy";

        public static String SSNG = "ssng";
        public static String AIONG = "aiong";


        public static String HTTP = "http";

        public static String PING = "ping";

        public String ignoreVersion;
        /**
         * The two socks port pairs share the main default 27007 but have different test ports,
         * 15195 and 15185.
         */
        public int socksPort = 27007;
        public int socksPortTest = 15195;

        public int downloadTestSeconds = 5;

        public String appName = "YunSurf";
        public String homePageUrl = "https://www.google.com/webhp?hl=zh-CN";

        public int socksPortSs = 27007;
        public int socksPortTestSs = 15185;

        public int lastPidClient;

        public int lastPidClientTest;

        public boolean showPayloads;

        public User user;
        /**
         * protocol and lastConnProtocol both start as the value of AIONG, "aiong".
         */
        public String protocol = AIONG;
        public boolean showClientConsole = false;

        public String lastConnProtocol = AIONG;
        public boolean stopBenchWhenConnect = true;
        public boolean autoCheckUpdate = true;

        public boolean enableHttp = true;
        public int httpPort = 28080;

        public int serverListSize = 35;

        public boolean enableUdp = true;
        public boolean hideStreamUnlockColumn = true;
        public boolean enableSsng = false;

        public long installTs;

        public String rootUrl;
    }

    public static class User {
        public String userName;
        public String userPass;
    }


}
