package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.DownloadZipfile;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Starts the stub server once, and the content provider that Picasso needs for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "http://localhost:" + StubServer.PORT + "/";
    protected static HttpServer server;

    protected Application app;
    protected TempleUtils utils;

    @Before
    public void startServerAndPicasso() throws Exception {
        if (server == null) {
            server = StubServer.start(StubServer.PORT);
        }
        // A new Picasso for each test: Robolectric drops the loopers' messages between tests, which
        // would leave the old one's unfinished requests waiting for good.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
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

    /** Drops the network; returns it so that a test can bring it back with setNetwork. */
    protected NetworkInfo goOffline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        setNetwork(null);
        return network;
    }

    protected void setNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The text handed to the share sheet. */
    protected static String sharedText(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The TextView under root that shows exactly this text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    protected static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Taps the nearest view from this one up that has a click listener. */
    protected static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
