/*
 * Holds one server record, which MainWebJsHandler fills from JSON, plus helpers that write its
 * measurements into TextViews and comparators that order server lists. Most fields are
 * package-private, so code in this package reads them directly, as MainWebJsHandler does with
 * address. A negative ping or speed, or a reach value of -1 or lower, leaves the matching TextView
 * unchanged.
 */
package com.calletro.ocvpnaio;

import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;

public class ShadowSocksServer {

    public final static int SERVER_GROUP_FREE = 0;
    public final static int SERVER_GROUP_VIP = 1;
    public final static int SERVER_GROUP_VIP_SPECIAL = 2;
    boolean on = false;

    public boolean alive = true;

    String address;
    String displayName;
    String country;
    int speed;
    int ping;

    int serverGroup;

    String groupId;

    public boolean benchingSsng;
    public boolean benchingAiong;

    public double bandwidthMulti;

    /**
     * Bench results per string key, using the same ServerStat type as
     * CommonModel.ServerStatProtocol.
     */
    public HashMap<String, ServerStat> benchStats = new HashMap<>();

    public HashMap<String, StreamPlatformUnlockInfo> streamUnlockInfos = new HashMap<>();

    public static class StreamPlatformUnlockInfo {
        public String name;
        public String unlockType;
        public String region;

    }

    public static class ServerStat {
        public long ping;
        public String downloadSpeedR;
        public double downloadSpeedBps;
    }

    int nodeScore;

    float reachRatePercentage;

    String hostName;
    String city;

    public void updatePingDisplay(TextView pingText) {
        // E.g. ping 120 shows "120 ms"; 0 is shown too, and any negative value keeps the old text.
        if (ping > -1) {
            pingText.setText(ping + " ms");
        }
    }

    public void updateSpeedDisplay(TextView speedText) {
        if (speed > -1) {
            speedText.setText(speed + " KB/s");
        }
    }

    public void updateStableDisplay(TextView speedText) {
        if (reachRatePercentage > -1) {
            // Formats with one decimal in the default locale; e.g. 98.5 shows "98.5 %".
            speedText.setText(String.format("%.1f", reachRatePercentage) + " %");
        }
    }

    public boolean isCn() {
        // Trims and ignores case, so " CN " gives true; a null country gives false.
        return (country != null && country.toLowerCase().trim().equals("cn"));
    }

    public static class PingComparator implements Comparator<ShadowSocksServer> {

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // Sorts by ascending ping, lowest first.
            return server1.ping - server2.ping;

        }
    }

    public static class SpeedComparator implements Comparator<ShadowSocksServer> {

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // Sorts by descending speed: negating the difference puts faster servers first.
            return -(server1.speed - server2.speed);

        }
    }

    public static class NodeScoreComparator implements Comparator<ShadowSocksServer> {

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // Sorts by descending nodeScore, highest first.
            return -(server1.nodeScore - server2.nodeScore);

        }
    }

    public static class ReachComparator implements Comparator<ShadowSocksServer> {

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // Higher reach comes first. The float difference is cut to an int, so 99.0 against
            // 95.0 gives -4 and the first server leads, while 97.6 against 97.2 gives 0 and the
            // lower ping decides.
            int deltaReach = (int) (server2.reachRatePercentage - server1.reachRatePercentage);
            if (deltaReach != 0) {
                return deltaReach;
            }

            return server1.ping - server2.ping;

        }
    }

    public static class CountryComparator implements Comparator<ShadowSocksServer> {

        boolean revert = false;

        public CountryComparator(boolean revert) {
            super();
            this.revert = revert;
        }

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // With revert false this equals server1 compared to server2, so countries sort A to Z
            // ignoring case; true reverses the order. Both servers need a non-null country.
            return (revert ? 1 : -1) * (server2.country.compareToIgnoreCase(server1.country));
        }
    }

    public static class GroupComparator implements Comparator<ShadowSocksServer> {

        boolean revert = false;

        public GroupComparator(boolean revert) {
            super();
            this.revert = revert;
        }

        @Override
        public int compare(ShadowSocksServer server1, ShadowSocksServer server2) {
            // With revert false groups sort ascending: free (0), then VIP (1), then VIP special
            // (2); true reverses the order.
            return (revert ? 1 : -1) * (server2.serverGroup - server1.serverGroup);
        }
    }

    @Override
    public String toString() {
        // Prints only identity fields, not measurements.
        return "ShadowSocksServer [address=" + address + ", country=" + country + ", city=" + city + ", hostName=" + hostName +
                ", groupId=" + groupId + "]";
    }

}
