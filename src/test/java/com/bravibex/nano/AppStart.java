package com.bravibex.nano;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, so that Cordova
 * creates BlobSaver from config.xml and its server starts; prints the port and token as the page
 * would get them, then keeps the app running for -Dseconds=N (default 60). Run it with
 * mvn -q test -Dtest=AppStart -Dseconds=300. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Launches the app and returns the plugin as the activity's web view (id 100) holds it. */
    public static CordovaPlugin launch() {
        // setup() takes the activity through create, start and resume, so the web view and its
        // plugin manager exist before the lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lookup depends on the web view having id 100; otherwise this is null and the next
        // line throws.
        SystemWebView webView = activity.findViewById(100);
        return webView.getCordovaWebView().getPluginManager().getPlugin("BlobSaver");
    }

    /** Runs an action as cordova.exec would; null when the plugin answers false. */
    public static PluginResult exec(CordovaPlugin plugin, String action) throws JSONException {
        // A one-element array lets the anonymous callback store the answer; it stays NO_RESULT if
        // the plugin sends nothing.
        PluginResult[] result = { new PluginResult(PluginResult.Status.NO_RESULT) };
        CallbackContext callback = new CallbackContext("BlobSaver1", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        // The arguments are an empty JSON array. The result is read as soon as execute returns, so
        // an answer sent later from another thread is missed.
        return plugin.execute(action, "[]", callback) ? result[0] : null;
    }

    /** Sends one raw HTTP request to the server and returns the whole answer. */
    public static String send(int port, String requestLine, String headers, String body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Connection: close makes the server end the stream, which readAllBytes waits for.
            // Each header must end in CRLF, and the added CRLF is the blank line before the body.
            socket.getOutputStream().write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + headers + "\r\n" + body).getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    @Test
    public void start() throws Exception {
        CordovaPlugin plugin = launch();
        System.out.println("BlobSaver port: " + exec(plugin, "getPort").getMessage());
        System.out.println("BlobSaver token: " + exec(plugin, "getAuthToken").getStrMessage().trim());
        // The property counts seconds, so -Dseconds=300 sleeps 300000 ms.
        Thread.sleep(Long.getLong("seconds", 60) * 1000);
    }
}
