/*
 * Part of the host's stand-in: Robolectric's WebView runs no page, so this shadow hands each URL
 * the app loads and each script it evaluates to the Host, which plays the page's part.
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    static volatile Host host;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        host.print("url: " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // No script runs; the Host later answers every callback with null.
        host.scripts.add(new Host.Script(script, callback));
    }
}
