/*
 * A single static field shared process-wide, null until assigned.
 */
package com.calletro.ocvpnaio;

public class ServerConfig {
    /**
     * Root URL of the app's server, chosen from the manifest by EmptyActivity.initRootUrl.
     */
    public static String rootUrl;
}
