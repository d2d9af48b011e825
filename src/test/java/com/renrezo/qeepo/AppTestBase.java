/*
 * Base for the app's Robolectric tests: it starts or resets the stub server before every test,
 * drops the cached SettingUtil, and offers helpers to sign in and to wait for background work.
 * server is the only way tests reach the stub, calling its methods by name through reflection
 * because the object may come from another sandbox's class loader. signIn talks to UserService
 * directly, so a test can start on a logged-in screen without driving LoginActivity. waitUntil
 * ties things together by running the main looper until a condition holds or fifteen seconds pass.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.SettingUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Runs the app against the stub server (stubs/server) at HOME_URL, started once per JVM and put
 * back to its seed before each test, with fresh settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServerAndClearSettings() throws Exception {
        // "reset" also starts the server on first use, since server creates it when no instance is
        // stored.
        server("reset");
        Field instance = SettingUtil.class.getDeclaredField("settingUtil");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Calls a method of the running stub server, starting it first. The server lives in the JVM's
     * properties, so every Robolectric sandbox (each with its own class loader) shares it.
     */
    protected static Object server(String method, Object... args) throws Exception {
        // The object is handled only as Object, because casting it to StubServer would fail when
        // the instance came from another sandbox's class loader.
        Object server = System.getProperties().get("qeepo.stubserver");
        if (server == null) {
            int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.HOME_URL)).getPort();
            server = stubserver.StubServer.start(port);
            System.getProperties().put("qeepo.stubserver", server);
        }
        for (java.lang.reflect.Method m : server.getClass().getMethods()) {
            // Methods are matched by name and argument count only; the first match wins and args
            // are passed as given.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(server, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Logs in through UserService and stores the settings LoginActivity stores. */
    protected static CommonModel signIn(String email, String password) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonModel login = new CommonModel();
        login.setProperty("email", email);
        login.setProperty("password", password);
        CommonModel user = (CommonModel) new UserService(activity).login(login).getObject("user");
        SettingUtil settings = SettingUtil.getInstance(activity);
        for (String key : new String[]{"name", "user_id", "username", "token", "is_artist", "avatar_thumb", "cover_image"}) {
            // Each of these keys must be present in the server's user object, since toString is
            // called on every value.
            settings.setProperty(key, user.getObject(key).toString());
        }
        settings.updateSettings();
        return user;
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper so posted results run, checks the condition, then sleeps
        // 20 ms; fifteen seconds allow roughly 750 passes before the test fails.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
