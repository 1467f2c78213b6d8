package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.DownloadZipfile;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Starts the stub server once, and the content provider that Picasso needs for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "http://localhost:" + StubServer.PORT + "/";
    private static boolean serverStarted;

    protected Application app;
    protected TempleUtils utils;

    @Before
    public void startServerAndPicasso() throws IOException {
        if (!serverStarted) {
            try {
                StubServer.start(StubServer.PORT);
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this JVM
            }
            serverStarted = true;
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cybero.rsunda12.templenavigator.com.squareup.picasso");
        app = RuntimeEnvironment.getApplication();
        utils = new TempleUtils(app);
    }

    /** Runs the main looper and the clock until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Downloads and unpacks the stub's data zip through DownloadZipfile. */
    protected void syncData() {
        new DownloadZipfile(app, "test", mock(DataCallback.class), new Flyer()).execute(SERVER + "data.zip");
        waitFor(() -> utils.getPreference("dataver").equals("test"));
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
