package com.brisario.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity and talks to its plugins as the web page does, through Capacitor's bridge. */
final class AppBridge {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final ShadowWebView webView;
    private final List<JSONObject> received = new ArrayList<>();
    private int nextCallbackId = 1;

    AppBridge() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        idle();
    }

    /** Sends a plugin call as the page does; returns the callback id. */
    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        Object handler = webView.getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return callbackId;
    }

    /** Sends a call and returns the answer to it. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = send(pluginId, methodName, options);
        idle();
        return replies(callbackId).get(0);
    }

    JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, new JSONObject());
    }

    /** The message of a rejected call. */
    static String error(JSONObject reply) throws Exception {
        if (reply.getBoolean("success")) throw new AssertionError("resolved: " + reply);
        return reply.getJSONObject("error").getString("message");
    }

    /** Adds a listener as the page does; returns the callback id that its events come back to. */
    String listen(String pluginId, String eventName) throws Exception {
        return send(pluginId, "addListener", new JSONObject().put("eventName", eventName));
    }

    /** What has reached the page for this callback id, in order. */
    List<JSONObject> replies(String callbackId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reply : received) {
            if (reply.getString("callbackId").equals(callbackId)) found.add(reply);
        }
        return found;
    }

    /** Runs the plugins' thread and the main thread until both are idle. */
    void idle() throws Exception {
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = webView.getLastEvaluatedJavascript();
        do {
            shadowOf(plugins.getLooper()).idle();
            while (!main.isIdle()) {
                main.runOneTask();
                String js = webView.getLastEvaluatedJavascript();
                if (js != last && js.startsWith(FROM_NATIVE)) { // a new evaluation, even of the same text
                    received.add(new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1)));
                }
                last = js;
            }
        } while (!shadowOf(plugins.getLooper()).isIdle());
    }
}
