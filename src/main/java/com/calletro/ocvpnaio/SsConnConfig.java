package com.calletro.ocvpnaio;

/**
 * The server's ssng connection settings inside an AiongConnCfg; nothing in the app reads them.
 */
public class SsConnConfig {
}
