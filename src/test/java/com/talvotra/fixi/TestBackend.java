package com.talvotra.fixi;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.DbHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.webservicehelper.AuthService;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import fixibackend.FixiBackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stub backend on the port of fixi.server.url, raw calls to it, and waiting for
 * background work and main-looper callbacks.
 */
public final class TestBackend {
    private static final String BASE_URL = System.getProperty("fixi.server.url", "http://localhost:8080/");
    private static FixiBackendServer server;

    private TestBackend() {
    }

    /**
     * Starts the stub server once per JVM (a server already on the port, started by another sandbox, is used), and
     * gives each test what a new app process starts with.
     */
    public static synchronized void start() {
        freshProcess();
        if (server != null) return;
        try {
            server = FixiBackendServer.start(URI.create(BASE_URL).getPort());
        } catch (UncheckedIOException e) {
            if (!(e.getCause() instanceof BindException)) throw e;
            call("GET", "tables/country?language=en", null, null).getAsJsonArray();
        }
    }

    /** The package signed as an installed one is, and none of the state an earlier test left in statics. */
    private static void freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0f1e2d3c")};
        try {
            for (Field field : new Field[]{AuthService.class.getDeclaredField("mAuthService"),
                    DbHelper.class.getDeclaredField("sInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Crouton.cancelAllCroutons();
    }

    /** Lets the main looper run (its clock moving on as real time does) and background work go on until cond holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** A raw HTTP call to the server; answers the parsed body (also of an error, e.g. "CODE~message"). */
    public static JsonElement call(String method, String path, String jsonBody, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            boolean patch = method.equalsIgnoreCase("PATCH");
            connection.setRequestMethod(patch ? "POST" : method.toUpperCase());
            if (patch) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            if (token != null) connection.setRequestProperty("X-ZUMO-AUTH", token);
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) body.write(chunk, 0, n);
                in.close();
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Registers an e-mail account; answers the server's user object (has userID and token). */
    public static JsonObject signUp(String name, String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("password", password);
        user.addProperty("email", email);
        user.addProperty("loginType", "email");
        user.addProperty("accountID", "");
        return call("POST", "tables/user", user.toString(), null).getAsJsonObject();
    }

    /** Registers an e-mail account and stores its session as the login screen does; answers the server's user object. */
    public static JsonObject signIn(String name, String email, String password) {
        JsonObject user = signUp(name, email, password);
        ((FixiApplication) RuntimeEnvironment.getApplication()).getAuthService().setUserAndSaveData(user);
        PreferenceHelper.putBoolean("logged_in", true);
        return user;
    }

    /** Runs the steps while every connection to a path under the prefix is dropped, as on a lost network. */
    public static void whileDropping(String pathPrefix, Runnable steps) throws IOException {
        ProxySelector normal = ProxySelector.getDefault();
        try (ServerSocket dropper = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    while (true)
                        dropper.accept().close();
                } catch (IOException closed) {
                }
            });
            thread.setDaemon(true);
            thread.start();
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", dropper.getLocalPort()));
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return uri.getPath().startsWith(pathPrefix) ? Collections.singletonList(proxy) : normal.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            steps.run();
        } finally {
            ProxySelector.setDefault(normal);
        }
    }
}
