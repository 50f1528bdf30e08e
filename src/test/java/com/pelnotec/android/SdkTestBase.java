package com.pelnotec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnotec.stub.BackendStub;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in once, points the SDK at it, and gives each test keys, no logged-in
 * user and a fresh local store. Callbacks arrive on the main looper, which {@link #await} idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static BackendStub backend;

    Application app;

    @Before
    public void setUpSdk() throws Exception {
        if (backend == null) {
            backend = BackendStub.start(0);
            System.setProperty("pelnotec.url", backend.url());
        }
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        PelnoTec.setApplicationKeys(app, "app-1", "env-1");
        SSOManager.logoutUser();
        PelnoTecObject.setTableReference(null);
        Field store = PelnoTecDataSource.class.getDeclaredField("INSTANCE");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition, Object what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper until the list holds n results. */
    static <T> List<T> await(List<T> results, int n) {
        until(() -> results.size() >= n, n + " results, got " + results);
        return results;
    }

    static <T> T await(List<T> results) {
        return await(results, 1).get(0);
    }

    static <T> List<T> results() {
        return new CopyOnWriteArrayList<T>();
    }

    /** A status callback that collects what it is told. */
    static BasicCompletionBlock into(final List<PelnoTecStatus> statuses) {
        return new BasicCompletionBlock() {
            @Override
            public void callback(PelnoTecStatus status) {
                statuses.add(status);
            }
        };
    }

    static int status(BasicCompletionBlockCall call) {
        List<PelnoTecStatus> statuses = results();
        call.run(into(statuses));
        return await(statuses).getCode();
    }

    interface BasicCompletionBlockCall {
        void run(BasicCompletionBlock completion);
    }
}
