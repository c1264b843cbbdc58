/*
 * Runs a VPN whose traffic is carried by three native programs started from onStartCommand. The
 * intent's localConnCfg JSON is written out as the local client's config file. A tun interface is
 * then built with the saved per-app rules, and its descriptor goes to tun2socks, which relays into
 * the client's socks port and sends DNS to overture on DNS_PORT. vpnInterface and closeReceiver
 * are the only state: the close broadcast and onDestroy both release the interface, and onDestroy
 * unregisters the receiver.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calletro.arcvpnfree.R;

import java.io.IOException;

/**
 * The VPN service: runs the protocol's local client, the VPN interface and the core programs
 * (tun2socks into the client's socks port, overture for DNS) until "ocvpnaio.close" arrives.
 */
public class AioVpnService extends VpnService {
    static final String TAG = "AioVpnService";
    static final String VPN_ADDRESS = "172.19.0.1";
    static final String ROUTER_ADDRESS = "172.19.0.2";
    /**
     * overture binds this port and tun2socks' --dnsgw targets it, so both commands must use the
     * same value.
     */
    static final int DNS_PORT = 5450;

    ParcelFileDescriptor vpnInterface;
    BroadcastReceiver closeReceiver;

    /**
     * For name tun2socks this gives <nativeLibraryDir>/libtun2socks.so.
     */
    static String nativeProgram(Context ctx, String name) {
        return ctx.getApplicationInfo().nativeLibraryDir + "/lib" + name + ".so";
    }

    /**
     * Runs the command on a thread of its own: runScript waits for the program's end.
     */
    static void runInBackground(final Context ctx, final String cmd) {
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "exit " + Utils.runScript(ctx, cmd) + " " + cmd);
            }
        }.start();
    }

    public static void startLocalClient(Context ctx, CommonModel.LocalConnCfg localConnCfg) {
        // Only ssng, in any letter case, picks the ssng client; every other protocol runs the
        // aiong client, whose name also names its config file, e.g. ttngclient.json as VpnJobsTest
        // reads it.
        String client = localConnCfg.protocol.equalsIgnoreCase(CommonModel.CommonPref.SSNG)
                ? CommonModel.CommonPref.CLIENT_SSNG : CommonModel.CommonPref.CLIENT_AIONG;
        String cfgPath = AssetFiles.writeStringToFile(JsonUtils.toJson(localConnCfg), ctx, client + ".json");
        runInBackground(ctx, nativeProgram(ctx, client) + " -c " + cfgPath);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonModel.LocalConnCfg cfg = JsonUtils.fromJson(intent.getStringExtra("localConnCfg"), CommonModel.LocalConnCfg.class);
        // Registered once per service instance, though onStartCommand runs for every start
        // request; onDestroy unregisters it.
        if (closeReceiver == null) {
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    closeInterface();
                    stopSelf();
                }
            };
            registerReceiver(closeReceiver, new IntentFilter("ocvpnaio.close"), RECEIVER_NOT_EXPORTED);
        }
        startLocalClient(this, cfg);

        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress(VPN_ADDRESS, 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(ROUTER_ADDRESS);
        applyAppProxySet(builder, Utils.getData(this, CommonModel.AppProxySet.class));
        // Drops an interface left from an earlier start before making a new one, so repeated
        // starts keep a single tun descriptor open.
        closeInterface();
        vpnInterface = builder.establish();
        // establish returns null when the app has not been prepared for VPN use; no program beyond
        // the local client has been started at that point.
        if (vpnInterface == null) {
            Log.e(TAG, "VPN interface not established");
            stopSelf();
            return START_NOT_STICKY;
        }

        String tun2socks = nativeProgram(this, "tun2socks")
                + " --netif-ipaddr " + ROUTER_ADDRESS + " --netif-netmask 255.255.255.252"
                + " --socks-server-addr 127.0.0.1:" + cfg.socksPort
                + " --tunfd " + vpnInterface.getFd() + " --tunmtu 1500 --loglevel warning"
                + " --dnsgw 127.0.0.1:" + DNS_PORT;
        if (cfg.enableUdp) {
            tun2socks += " --enable-udprelay";
        }
        runInBackground(this, tun2socks);

        // overture asks its single resolver over TCP through the same socks port, so DNS lookups
        // also leave through the local client.
        String overtureCfg = "{\"BindAddress\":\"127.0.0.1:" + DNS_PORT + "\",\"PrimaryDNS\":[{\"Name\":\"Remote\","
                + "\"Address\":\"8.8.8.8:53\",\"Protocol\":\"tcp\",\"Socks5Address\":\"127.0.0.1:" + cfg.socksPort
                + "\",\"Timeout\":6}],\"OnlyPrimaryDNS\":true}";
        runInBackground(this, nativeProgram(this, "overture") + " -c "
                + AssetFiles.writeStringToFile(overtureCfg, this, "overture.json"));
        return START_NOT_STICKY;
    }

    /**
     * Global: every app but this one; whitelist: only the selected apps; else the selected
     * blacklist apps and this one stay outside.
     */
    void applyAppProxySet(Builder builder, CommonModel.AppProxySet set) {
        try {
            // Whitelist mode ends with return because a Builder refuses disallowed apps once
            // allowed ones are set; this app stays outside the tunnel there simply by not being
            // listed.
            if (!set.globalProxyEnabled && set.whitelistEnabled) {
                for (CommonModel.AppProxyInfo app : set.whitelistApps) {
                    builder.addAllowedApplication(app.packageName);
                }
                return;
            }
            // Outside whitelist mode this package is excluded first, which is why VpnJobsTest
            // expects it ahead of the blacklisted apps.
            builder.addDisallowedApplication(getPackageName());
            if (!set.globalProxyEnabled) {
                for (CommonModel.AppProxyInfo app : set.blacklistApps) {
                    builder.addDisallowedApplication(app.packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "app proxy set", e);
        }
    }

    void closeInterface() {
        if (vpnInterface == null) {
            return;
        }
        try {
            vpnInterface.close();
        } catch (IOException e) {
            Log.e(TAG, "close interface", e);
        }
        // Reset to null so later calls from the receiver, a restart or onDestroy do nothing.
        vpnInterface = null;
    }

    @Override
    public void onDestroy() {
        closeInterface();
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        super.onDestroy();
    }
}
