/*
 * Robolectric tests of start-up: how MyApplication records a device identifier, and how the intro
 * screen leads to EmptyActivity and its page. Host launches the app and reports what happens as
 * output lines; await waits for a line, e.g. one starting with "url: " once the page is loaded.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;

import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSavesADeviceIdThenTheReportedOaid() throws Exception {
        MyApplication app = MyApplication.instance;
        // Start-up has already stored some device id under "oaid" before any OAID comes from the
        // SDK, and "androidOaid" is still empty.
        String deviceId = Utils.getData(app, "oaid");
        assertNotNull(deviceId);
        assertNull(Utils.getData(app, "androidOaid"));
        assertEquals("5f91b053fd2c7eb0257ed0bb", UMConfigure.appKey);

        // Makes the SDK report this OAID on the next onCreate; finally clears it so later tests
        // get none.
        UMConfigure.setDeviceOaid("oaid-from-sdk");
        try {
            app.onCreate();
            // The OAID arrives asynchronously, so this polls up to 100 times at 20 ms, two seconds
            // in all.
            for (int i = 0; i < 100 && Utils.getData(app, "androidOaid") == null; i++) {
                Thread.sleep(20);
            }
        } finally {
            UMConfigure.setDeviceOaid(null);
        }
        // The reported value also replaces the earlier device id under "oaid".
        assertEquals("oaid-from-sdk", Utils.getData(app, "oaid"));
        assertEquals("oaid-from-sdk", Utils.getData(app, "androidOaid"));
    }

    @Test
    public void introShowsBrandAndStartOpensMainScreen() throws Exception {
        Host host = Host.launch(System.out);
        assertTrue(host.top() instanceof IntroActivity);
        assertNotNull(((ImageView) host.top().findViewById(com.calletro.arcvpnfree.R.id.appIntroIcon)).getBackground());
        Button start = host.top().findViewById(com.calletro.arcvpnfree.R.id.startNowButton);
        assertEquals("START NOW", start.getText().toString());
        assertNotNull(start.getTypeface());

        host.click("startNowButton");
        host.await("finished: com.calletro.ocvpnaio.IntroActivity", 2000);
        assertTrue(host.top() instanceof EmptyActivity);
    }

    @Test
    public void mainScreenLoadsPlanBOutsideChinaAndLeavesOnSecondBack() throws Exception {
        Host host = Host.launch(System.out);
        host.click("startNowButton");
        String url = host.await("url: ", 2000);
        // With the default locale the page is loaded from the numeric loopback root plus a t=
        // query; the zh-rCN test below gets the root named localhost.
        assertTrue(url, url.startsWith("url: http://127.0.0.1:18765/web/aiongwebnative/index.html?t="));

        host.back();
        // The first back press only shows the press-again-to-exit message and keeps EmptyActivity
        // on top; the second finishes it.
        host.await("再按一次退出应用", 2000);
        assertTrue(host.top() instanceof EmptyActivity);
        host.back();
        host.await("finished: com.calletro.ocvpnaio.EmptyActivity", 2000);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void mainScreenLoadsRootInitInChina() throws Exception {
        Host host = Host.launch(System.out);
        host.click("startNowButton");
        String url = host.await("url: ", 2000);
        assertTrue(url, url.startsWith("url: http://localhost:18765/web/aiongwebnative/index.html?t="));
    }
}
