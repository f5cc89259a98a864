package com.bririrex.app.sdk.utils.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundTaskTest {

    @Test
    public void workRunsOnThePoolAndTheResultComesBackOnTheMainThread() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final AtomicReference<Thread> worker = new AtomicReference<Thread>();
        final List<String> results = new CopyOnWriteArrayList<String>();

        new BackgroundTask<String, String>("in") {
            @Override
            protected String doInBackground(String param) {
                worker.set(Thread.currentThread());
                ran.countDown();
                return param + "-out";
            }

            @Override
            protected void onPostExecute(String result) {
                results.add(result + "@" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), worker.get());
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        assertEquals("in-out@true", results.get(0));
    }
}
