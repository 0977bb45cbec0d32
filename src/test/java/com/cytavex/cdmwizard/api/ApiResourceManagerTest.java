/*
 * Checks that two overlapping fetches of the same server-only resource through ApiResourceManager
 * both end with one complete file. The API is a dynamic proxy that answers every call with the
 * same four bytes as a PNG body. The test reads the manager's static GLOBAL_LOCK by reflection and
 * holds it while two threads block on the two observables. Once both threads are queued on the
 * lock it is released, so both downloads reach the cache one after the other.
 */
package com.cytavex.cdmwizard.api;

import com.cytavex.cdmwizard.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import rx.Observable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The cache behind the resources that the app loads from the server, such as the splash image. */
@RunWith(RobolectricTestRunner.class)
public class ApiResourceManagerTest {
    /**
     * Reading AppDriver.SERVER makes the JVM initialise the AppDriver class when this test class
     * is initialised.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void twoOverlappingDownloadsOfOneResourceBothGetTheWholeFile() throws Exception {
        byte[] image = {1, 2, 3, 4};
        // A resource that is not bundled, so it comes from the server.
        CitbApi api = (CitbApi) Proxy.newProxyInstance(CitbApi.class.getClassLoader(), new Class<?>[]{CitbApi.class},
                (proxy, method, args) -> Observable.just(ResponseBody.create(MediaType.parse("image/png"), image)));
        ApiResourceManager manager = new ApiResourceManager(RuntimeEnvironment.getApplication(), api);
        Observable<File> first = manager.resource("logo");
        Observable<File> second = manager.resource("logo");

        // Both downloads arrive while the cache's lock is held, as when they overlap.
        Field field = ApiResourceManager.class.getDeclaredField("GLOBAL_LOCK");
        field.setAccessible(true);
        // The field is static, so get takes null in place of an instance.
        ReentrantLock lock = (ReentrantLock) field.get(null);
        lock.lock();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // singleOrDefault(null) turns an observable that completes empty into null, which the
        // assertNotNull below then reports as a failure.
        Future<File> firstFile = threads.submit(() -> first.toBlocking().singleOrDefault(null));
        Future<File> secondFile = threads.submit(() -> second.toBlocking().singleOrDefault(null));
        // A queue length of 2 means both worker threads are blocked on the lock, so neither
        // download has reached the cache yet.
        AppDriver.waitUntil("both downloads at the lock", () -> lock.getQueueLength() == 2);
        lock.unlock();

        assertNotNull(firstFile.get());
        // File.equals compares paths, so both downloads must resolve to the same cache file.
        assertEquals(firstFile.get(), secondFile.get());
        // The file must hold exactly the four bytes, with none lost or repeated by the two
        // writers.
        assertArrayEquals(image, Files.readAllBytes(firstFile.get().toPath()));
        threads.shutdown();
    }
}
