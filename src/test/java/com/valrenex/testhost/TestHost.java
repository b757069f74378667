package com.valrenex.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The host's part in tests: starts the replacement API server (once per JVM, with a fresh store
 * from the seed for each test), binds the app's RoboSpice services as a device would, and idles
 * the main looper while a request runs.
 */
public final class TestHost {
    public static final long TIMEOUT_MS = 15000;

    private static final String OWNER = "stubserver.owner";

    private static ApiServer server;

    private TestHost() {}

    /**
     * Starts the server if needed and gives it a fresh store from the seed; returns that store. The
     * app's caches and databases go too, as on a fresh install: the seed's ids come again in every test.
     */
    public static synchronized Store startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.deleteQuietly(app.getCacheDir());
        FileUtils.deleteQuietly(app.getExternalCacheDir());
        FileUtils.deleteQuietly(app.getDatabasePath("any").getParentFile());
        Store store = Store.fromSeed();
        if (server == null) {
            server = new ApiServer(store);
        }
        server.setStore(store);
        // Each Robolectric sandbox loads its own copy of these classes: the one in use holds the port.
        Object owner = System.getProperties().get(OWNER);
        if (owner != server) {
            if (owner != null) {
                owner.getClass().getMethod("stop").invoke(owner);
            }
            // Another test JVM may hold the port for a while: wait for it.
            for (long deadline = System.currentTimeMillis() + 300000; ; Thread.sleep(1000)) {
                try {
                    server.start(ApiServer.configuredPort());
                    break;
                } catch (java.net.BindException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                }
            }
            System.getProperties().put(OWNER, server);
        }
        return store;
    }

    /** Registers the binders of the given services on the application; call before activities start. */
    @SafeVarargs
    public static void bindServices(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : services) {
            // Per intent: the plain setter keeps one default binder, the last one set, for every service
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c),
                    Robolectric.setupService(c).onBind(null));
        }
    }

    /** Idles the main looper with short sleeps until the condition holds or TIMEOUT_MS passes; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Whether the app's cache holds the answer of the request with this cache key. */
    public static boolean cached(String key) {
        return FileUtils.listFiles(RuntimeEnvironment.getApplication().getCacheDir(), null, true).stream()
                .anyMatch(f -> f.getName().endsWith("_" + key));
    }

    /** Idles until the app shows a snackbar with this text; returns whether it did. */
    public static boolean showsSnackbar(String text) {
        return idleUntil(() -> {
            Snackbar sb = SnackbarManager.getCurrentSnackbar();
            return sb != null && text.contentEquals(sb.getText());
        });
    }

    /**
     * Signs the user in on the server (login, then signInToOrg for org1) and stores the app's
     * Session for it, as the sign-in screens leave it; the role is the user's in org1.
     */
    public static Session signIn(String email, String password) throws Exception {
        Store store = server.store();
        String base = "http://localhost:" + ApiServer.configuredPort() + "/";
        OkHttpClient client = new OkHttpClient();
        Response login = client.newCall(new Request.Builder().url(base + "login").post(new FormEncodingBuilder()
                .add("email", email).add("password", password).build()).build()).execute();
        login.body().close();
        String cookie = login.header("Set-Cookie").split(";")[0];
        client.newCall(new Request.Builder().url(base + "signInToOrg").addHeader("Cookie", cookie)
                .post(new FormEncodingBuilder().add("orgId", "org1").build()).build()).execute().body().close();
        JsonObject user = store.userByEmail(email);
        JsonObject org = store.org("org1");
        Session session = new Session(user.get("userId").getAsString(), email, user.get("displayName").getAsString(), cookie);
        session.setOrgInformation("org1", org.get("name").getAsString(),
                new Gson().fromJson(org.get("orgData"), Organization.Data.class), 0, DateTime.now());
        session.setRole(user.getAsJsonObject("orgRoles").get("org1").getAsString());
        Session.setCurrent(RuntimeEnvironment.getApplication(), session);
        return session;
    }

    /** Idles until the activity starts another one; returns its intent, or null at the deadline. */
    public static Intent nextStartedActivity(Activity from) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
