package com.miui.zeus.mimo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.invoke.MimoAdInvoker;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.xiaomi.analytics.Tracker;

import org.cocos2dx.javascript.service.Xiaomisdk.XiaomiSdkProxy;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/**
 * Shared by the tests: the singletons that a new application must not inherit, the ad server
 * stand-in, and waiting for background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears what one test's application leaves in static fields. */
    public static void reset() throws Exception {
        // Each test builds a new application; without this, singletons and recorded events from
        // the previous test would carry over.
        setStatic(MimoAdInvoker.class, "instance", null);
        setStatic(XiaomiSdkProxy.class, "sInst", null);
        setStatic(b_2.class, "repository", null);
        Tracker.EVENTS.clear();
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
    }

    /** A private field's value. */
    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the ad server stand-in with these ads and a media folder holding the named files. */
    public static AdServerStub startServer(String adsJson, String... mediaNames) throws Exception {
        // A fresh temporary folder on every call; each media file holds the text "bytes of
        // <name>".
        File dir = Files.createTempDirectory("adserver").toFile();
        File ads = new File(dir, "ads.json");
        Files.write(ads.toPath(), adsJson.getBytes("UTF-8"));
        for (String name : mediaNames) {
            Files.write(new File(dir, name).toPath(), ("bytes of " + name).getBytes("UTF-8"));
        }
        AdServerStub server = new AdServerStub(ads, dir);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Idling the main looper runs the callbacks that background work posts back, which the
        // condition usually waits for.
        while (!condition.call()) {
            // Checked only between polls, so a slow condition can run a little past ten seconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the shared executor has nothing left to run, then runs the main looper. */
    public static void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the running tasks and the queue must be empty; a queued task alone keeps it
                // waiting.
                return ExecutorHolder.EXECUTOR.getActiveCount() == 0 && ExecutorHolder.EXECUTOR.getQueue().isEmpty();
            }
        });
        // A last idle runs the main-thread callbacks posted by the final tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first, so a matching root is returned itself.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The params of each analytics event of this config key, in order. */
    public static List<Tracker.Event> events(String configKey) {
        List<Tracker.Event> found = new ArrayList<Tracker.Event>();
        // Holds the list's lock while reading, since events can be added from executor threads.
        synchronized (Tracker.EVENTS) {
            for (Tracker.Event event : Tracker.EVENTS) {
                if (event.configKey.equals(configKey)) {
                    found.add(event);
                }
            }
        }
        return found;
    }
}
