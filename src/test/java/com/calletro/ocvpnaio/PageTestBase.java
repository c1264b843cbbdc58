/*
 * Opens the main screen before each test the way a user does, through the intro's start button,
 * and gives the page tests their shared helpers. Commands go to the app through host.send, and
 * answers are read from host output lines or from AppServer's records. unique, registered and
 * clientIp seed state that no other test shares.
 */
package com.calletro.ocvpnaio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;

import standin.Host;

/**
 * The main screen opened through the Host, as the start opens it, and what the tests of the
 * page's commands share.
 */
abstract class PageTestBase {
    /**
     * Milliseconds any single await may take.
     */
    static final long WAIT = 10000;
    Host host;

    @Before
    public void openMainScreen() throws Exception {
        host = Host.launch(System.out);
        host.click("startNowButton");
        host.await("url: ", WAIT);
        // Clearing after the page has loaded leaves only this test's lines for later awaits.
        host.output.clear();
    }

    /** The obj the app sent the page with this command, read as the page's string literal holds it. */
    JsonElement awaitCmd(String cmd) throws Exception {
        String js = host.await("handleCmdJson('{\"cmd\":\"" + cmd + "\"", WAIT);
        // Cuts the "js: handleCmdJson('" prefix and the closing "');", then halves doubled
        // backslashes; e.g. js: handleCmdJson('{"cmd":"x","obj":{"a":1}}'); yields {"a":1}.
        return JsonParser.parseString(js.substring("js: handleCmdJson('".length(), js.length() - 3).replace("\\\\", "\\"))
                .getAsJsonObject().get("obj");
    }

    static String unique(String name) {
        // A nanoTime suffix keeps names distinct across tests that share one AppServer.
        return name + System.nanoTime();
    }

    String registered(String password) {
        String name = unique("user");
        // Writes straight into the server's users with the base64 password, the form the app
        // sends, so no register round trip is needed.
        host.server.users.put(name, Utils.encodeBase64(password));
        return name;
    }

    /** Sets this test's client IP, so that its bench upload can be told from others'. */
    String clientIp() {
        CommonModel.WebCfgToClient cfg = new CommonModel.WebCfgToClient();
        cfg.myIp = unique("ip");
        Utils.saveData(MyApplication.instance, cfg);
        return cfg.myIp;
    }

    /** Pumps until the server has the bench upload with this client IP. */
    JsonObject awaitUpload(String clientIp) throws Exception {
        // 500 rounds of 20 ms pumping, about ten seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            for (JsonObject upload : host.server.benchResults) {
                if (upload.has("clientIp") && upload.get("clientIp").getAsString().equals(clientIp)) {
                    return upload;
                }
            }
            host.pumpFor(20);
        }
        throw new AssertionError("no bench upload from " + clientIp);
    }

    void login(String name, String password) throws Exception {
        // Name and password go into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        host.send("{\"cmd\":\"startLogin\",\"form\":{\"userName\":\"" + name + "\",\"password\":\"" + password + "\"}}");
    }
}
