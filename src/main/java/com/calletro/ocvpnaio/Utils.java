/*
 * Collects app-wide helpers. They store strings and Gson-serialized objects in the private "app"
 * SharedPreferences, decrypt a hex-encoded RC4 JSON payload, look up a device id, handle Base64,
 * and run commands in a child process. Objects are stored under their class's canonical name, so
 * one instance per class is kept; getPref and savePref round-trip the common preferences through
 * that key. Commands run in the files directory on a ScriptRunner thread. StreamReader threads
 * drain its output while runScript waits, optionally with a timeout.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Utils {
    static Gson gson = new Gson();
    static String root_shell, iptables;
    /**
     * Return code of a script that did not finish in time
     */
    private static int TIME_OUT = -99;
    static int ROOT_CHECK = -1;
    static String DEFAULT_IPTABLES = "iptables";
    static String ALTERNATIVE_IPTABLES = "/system/bin/iptables";
    private static int hasRedirectSupport = -1;
    static String SHELL = null;
    static Boolean VPN_AVALIABLE = null;
    static final String DEFAULT_SHELL = "/system/bin/sh";

    public static String getData(Context ctx, String key) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public static void saveData(Context ctx, String key, String value) {
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        ctx.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /**
     * When nothing is stored, a new instance from the no-arg constructor is returned, so callers
     * get defaults. The result is null only if instantiation fails.
     */
    public static <T> T getData(Context ctx, Class<T> clazz) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
        String s = pref.getString(clazz.getCanonicalName(), null);

        if (null != s) {
            return gson.fromJson(s, clazz);
        }
        try {
            return clazz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The key is the runtime class's canonical name, so a subclass instance is stored under a
     * different key from the one getData(ctx, BaseClass.class) reads.
     */
    public static void saveData(Context ctx, Object obj) {
        ctx.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE)
                .edit().putString(obj.getClass().getCanonicalName(), gson.toJson(obj)).commit();
    }

    // Decrypts the RC4 payload and returns the strings of the JSON array stored under entityName
    public static List<String> getDeContent(String entityName, String encrypted) {
        List<String> list = new ArrayList<>();
        String keyStr = "RC4_KEY_PLACEHOLDER";
        byte[] key = keyStr.getBytes();

        SecretKeySpec SKS = new SecretKeySpec(key, "RC4");
        Cipher cipher = null;
        try {
            // ARCFOUR is a stream cipher, so the plaintext is as long as the ciphertext and no
            // padding applies. A new cipher per call restarts the keystream, which each payload
            // needs.
            cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, SKS);

            // Input is hex, two characters per byte. An odd length throws DecoderException, which
            // yields an empty list.
            byte[] b = Hex.decodeHex(encrypted.toCharArray());
            byte[] decrypted = cipher.doFinal(b);

            // new String uses the platform default charset. Any failure (bad hex, non-JSON text, a
            // missing entityName, a non-string element or a null input) is caught, and the method
            // returns the strings collected so far, possibly none.
            JsonObject jsonObject = new JsonParser().parse(new String(decrypted)).getAsJsonObject();

            JsonArray array = jsonObject.get(entityName).getAsJsonArray();

            for (JsonElement jsonElement : array) {
                list.add(jsonElement.getAsString());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public static String getOrGenDeviceId(Context context) {
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When ANDROID_ID is missing, a new random UUID is returned and not stored here, so
        // repeated calls then give different ids.
        if (null == androidID || androidID.isEmpty())
            androidID = UUID.randomUUID().toString();
        return androidID;

    }

    public static String getShell() {
        if (SHELL == null) {
            SHELL = DEFAULT_SHELL;
        }

        // If the default shell file is missing, the bare name "sh" is returned, and the process
        // launcher resolves it through PATH.
        if (!new File(SHELL).exists()) {
            SHELL = "sh";
        }

        return SHELL;
    }

    public static boolean isVpnAvaliable() {
        // Nothing in this class sets the cached value to anything but true, so here it is always
        // true.
        if (null == VPN_AVALIABLE) {
            VPN_AVALIABLE = true;
        }

        return VPN_AVALIABLE;
    }

    public static int runScript(Context context, String cmd) {
        return runScript(context, cmd, new StringBuilder(), 0);
    }

    public static int runScript(Context context, String[] commands) {
        // The commands are joined with spaces and later split on spaces, so an argument that
        // contains a space becomes several arguments.
        return runScript(context, TextUtils.join(" ", commands));
    }

    public static int runScript(Context context, String cmd, long timeout) {
        return runScript(context, cmd, new StringBuilder(), timeout);
    }

    /**
     * timeout is in milliseconds, and zero or less waits without limit. Returns the exit code, -1
     * if the process never started, or TIME_OUT (-99) on timeout or interruption. res collects
     * stdout, one newline-terminated line each.
     */
    public static int runScript(Context context, String cmd, StringBuilder res, long timeout) {
        ScriptRunner runner = new ScriptRunner(context, cmd, res, false);
        runner.start();
        try {
            if (timeout > 0) {
                runner.join(timeout);
            } else {
                runner.join();
            }
            if (runner.isAlive()) {
                // Timed-out
                runner.destroy();
                runner.join(1000);
                return TIME_OUT;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TIME_OUT;
        }
        return runner.exitcode;
    }

    public static String decodeBase64(String str) {
        return new String(Base64.decode(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static class ScriptRunner extends Thread {
        public int exitcode = -1;
        Process process;
        String command;
        StringBuilder resBuilder;
        String directory;
        boolean root;

        public ScriptRunner(Context ctx, String cmd, StringBuilder res, boolean as_root) {
            this.command = cmd;
            this.resBuilder = res;
            this.root = as_root;
            this.directory = AssetFiles.getFilesDirPath(ctx);
        }

        public void run() {
            try {
                Log.d("ScriptRunner", "resBuilder run cmd=" + this.command);
                System.out.println("resBuilder run");
                // Splitting on single spaces means there is no quoting: "echo 'a b'" becomes echo,
                // 'a and b', and a double space yields an empty argument.
                ProcessBuilder builder = new ProcessBuilder(command.split(" ")).directory(new File(this.directory));
                process = builder.start();
                // Read stdout
                StreamReader out = new StreamReader(process.getInputStream(), resBuilder);
                out.start();
                // Read stderr
                new StreamReader(process.getErrorStream(), new StringBuilder()).start();

                // wait for process to quit
                try {
                    process.waitFor();
                    // Joining the stdout reader makes resBuilder complete before this thread ends,
                    // so the caller's builder is full once runScript's join returns.
                    out.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                exitcode = process.exitValue();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException ill) {
                ill.printStackTrace();
            }
        }

        /**
         * Overrides Thread.destroy to kill the child process rather than act on the thread.
         */
        public void destroy() {
            process.destroy();
        }
    }

    public static class StreamReader extends Thread {
        public InputStream is;
        public StringBuilder sb;

        public StreamReader(InputStream is, StringBuilder sb) {
            this.is = is;
            this.sb = sb;
        }

        public void run() {
            String line;
            // Reads in the platform default charset until the process closes the pipe. A final
            // line without a newline still gets one appended.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.is));
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads through MyApplication.instance, so that static field must be set before this is
     * called.
     */
    public static CommonModel.CommonPref getPref() {
        return Utils.getData(MyApplication.instance, CommonModel.CommonPref.class);
    }

    public static void savePref(CommonModel.CommonPref pref) {
        Utils.saveData(MyApplication.instance, pref);
    }
}
