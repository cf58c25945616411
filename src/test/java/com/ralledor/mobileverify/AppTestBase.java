package com.ralledor.mobileverify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and reaches it through the bridge it registered on its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebAppInterface bridge;
    /** Every script the app evaluated in the page, in order. */
    protected final List<String> scripts = new ArrayList<>();
    private String lastScript;
    private HttpServer server;

    @Before
    public void startApp() {
        // FileProvider caches its roots statically, and each test has its own data folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves one path on 127.0.0.1 with the given status and body; returns its URL. */
    protected String serve(String path, int status, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Runs the main looper, one task at a time so that no evaluated script is missed, until done holds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            recordScript();
            while (!looper.isIdle()) {
                looper.runOneTask();
                recordScript();
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Waits for a script that contains the fragment and returns it. */
    protected String awaitScript(String fragment) throws InterruptedException {
        await(() -> scripts.stream().anyMatch(s -> s.contains(fragment)));
        return scripts.stream().filter(s -> s.contains(fragment)).reduce((a, b) -> b).get();
    }

    private void recordScript() {
        String script = shadowOf(activity.mWebView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
            lastScript = script;
            scripts.add(script);
        }
    }
}
