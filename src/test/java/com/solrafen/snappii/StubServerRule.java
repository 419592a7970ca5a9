package com.solrafen.snappii;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.stubserver.StubServer;

import org.acra.ACRA;
import org.acra.config.ACRAConfiguration;
import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the server replacement on a free loopback port and points the app's server setting at it.
 */
public class StubServerRule extends ExternalResource {
    private StubServer server;
    private final File dataDir;

    public StubServerRule() {
        this(new File("stubs/data"));
    }

    /** Serves the app definition in the given folder. */
    public StubServerRule(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    protected void before() throws Throwable {
        // A fresh event bus for each test: the last test's activities stay registered on the old
        // one, and a main-thread post it left behind (the looper is cleared between tests) would
        // keep its poster waiting.
        setStatic(EventBus.class, "defaultInstance", null);
        // Robolectric gives each test a new app and data folder; these process-wide caches would
        // keep the last test's database and cache folder.
        setStatic(FormSubmitTaskHelper.class, "helper", null);
        setStatic(FormSubmitTaskHelper.class, "usageCounter", new AtomicInteger());
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        // ACRA is set up once a JVM, for the first test's app: its reports would go to that app's folders.
        ACRAConfiguration acra = ACRA.getConfig();
        setStatic(ACRA.class, "mApplication", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        ACRA.init(RuntimeEnvironment.getApplication(), acra);
        server = new StubServer(0, dataDir);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ProcessorUrlProvider.PREF_SERVER_URL, server.getUrl()).commit();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    protected void after() {
        // A submit or list load still running would report into the next test's app: let it end in this one.
        try {
            awaitIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
            awaitIdle((ThreadPoolExecutor) readField(NewSnappiiRequestor.class, null, "EXECUTOR"));
            Object lists = readField(DataSourceManager.class, null, "instance");
            if (lists != null) {
                // Its one thread runs the loads in turn: an empty task ends after those queued before it.
                ExecutorService executor = (ExecutorService) readField(DataSourceManager.class, lists, "executor");
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get(30, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new IllegalStateException("A load of this test did not end", e);
        } finally {
            server.stop();
        }
    }

    private static Object readField(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void awaitIdle(ThreadPoolExecutor pool) throws InterruptedException {
        for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
    }

    public StubServer getServer() {
        return server;
    }
}
