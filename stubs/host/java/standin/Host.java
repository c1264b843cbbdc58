/*
 * The host's part in the start and the tests: what Android and the app's web page would do around
 * the app running under Robolectric. It starts the app's server stand-in, launches the launcher
 * activity, starts the activity or service each recorded intent names (resolved through the
 * manifest), delivers activity results and broadcasts, grants the VPN permission, points the
 * native library folder at stubs/native, passes page messages to the app's "androidWeb" object,
 * answers the scripts the app evaluates as the page would, and prints what it sees.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Host {
    static final long QUIET_MS = 3000;
    static final String EOF = "\u0000eof";

    static class Script {
        final String text;
        final ValueCallback<String> callback;

        Script(String text, ValueCallback<String> callback) {
            this.text = text;
            this.callback = callback;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppServer server;
    /** Every line printed, for the tests to read. */
    public final List<String> output = new ArrayList<>();
    final ConcurrentLinkedQueue<Script> scripts = new ConcurrentLinkedQueue<>();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();
    final PrintStream out;
    int toastsSeen;
    long lastOutputMs = System.currentTimeMillis();

    Host(PrintStream out) throws Exception {
        this.out = out;
        ShadowPageWebView.host = this;
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).checkActivities(true);
        toastsSeen = ShadowToast.shownToastCount();
        String root = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString("planB");
        server = AppServer.start(Uri.parse(root).getPort());
    }

    /** Starts the app as the launcher does. */
    public static Host launch(PrintStream out) throws Exception {
        Host host = new Host(out);
        host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.pump();
        return host;
    }

    synchronized void print(String line) {
        output.add(line);
        lastOutputMs = System.currentTimeMillis();
        out.println(line);
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        print("activity: " + component.getClassName());
        Activity caller = activities.isEmpty() ? null : top();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(component, Activity.class), intent);
        activities.add(controller);
        controller.setup();
        Activity started = controller.get();
        if (started.isFinishing() && shadowOf(started).getResultIntent() != null && caller != null) {
            shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
    }

    void startService(Intent intent) {
        Class<? extends Service> type = load(intent.getComponent(), Service.class);
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass() == type) {
                running.withIntent(intent).startCommand(0, 1);
                return;
            }
        }
        print("service: " + type.getName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
        services.add(controller);
        listRunningServices();
        controller.create().startCommand(0, 1);
    }

    void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ServiceController<? extends Service> running : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, running.get().getClass());
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    static <T> Class<? extends T> load(ComponentName component, Class<T> kind) {
        try {
            return Class.forName(component.getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and carries out what the app asked of Android, until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Script script;
            while ((script = scripts.poll()) != null) {
                busy = true;
                print("js: " + script.text);
                script.callback.onReceiveValue("null");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                startActivity(intent);
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    busy = true;
                    activities.remove(controller);
                    controller.pause().stop().destroy();
                    print("finished: " + controller.get().getClass().getName());
                }
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    busy = true;
                    services.remove(controller);
                    listRunningServices();
                    controller.destroy();
                    print("stopped: " + controller.get().getClass().getName());
                }
            }
            while (toastsSeen < ShadowToast.shownToastCount()) {
                toastsSeen = ShadowToast.shownToastCount();
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Pumps until a printed line contains the text; returns that line, or fails after timeoutMs. */
    public String await(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int from = 0;
        while (true) {
            pump();
            for (; from < output.size(); from++) {
                if (output.get(from).contains(text)) {
                    return output.get(from);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" within " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Pumps for the given time. */
    public void pumpFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** A message from the page: androidWeb.handleMsg(json) on the object the app registered. */
    public void send(String json) throws Exception {
        Object bridge = shadowOf(findWebView(top().getWindow().getDecorView())).getJavascriptInterface("androidWeb");
        bridge.getClass().getMethod("handleMsg", String.class).invoke(bridge, json);
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String viewId) {
        top().findViewById(app.getResources().getIdentifier(viewId, "id", app.getPackageName())).performClick();
    }

    public void back() {
        top().onBackPressed();
    }

    public void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Device input lines until end of input, then pumps until the app has been quiet for a while. */
    public void run(BufferedReader in) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == EOF) {
                break;
            }
            if (line != null) {
                lastOutputMs = System.currentTimeMillis();
                handle(line.trim());
            }
            pump();
        }
        while (System.currentTimeMillis() - lastOutputMs < QUIET_MS) {
            pumpFor(100);
        }
    }

    void handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (line.startsWith("{")) {
            send(line);
        } else if (words[0].equals("click") && words.length > 1) {
            click(words[1]);
        } else if (line.equals("back")) {
            back();
        } else if (words[0].equals("install") && words.length > 2) {
            install(words[1], words[2]);
        } else if (words[0].equals("wait") && words.length > 1) {
            pumpFor((long) (Double.parseDouble(words[1]) * 1000));
        } else if (!line.isEmpty()) {
            print("unknown input: " + line);
        }
    }
}
