/*
 * Robolectric tests of TempleGroupActivity's group list, run against the stub server through the
 * AppTestBase helpers (syncData, row, rowText, nextStarted, toast, waitFor). Each test builds the
 * activity with groups() and taps a row by its position constant. It then checks either the
 * TempleActivity intent that is started, read through titles(), or the toast that is shown.
 * Preferences such as language, radius, lat and lng are set through utils before the activity is
 * built or the row is tapped, so the code under test reads them. The Google test stops the shared
 * stub server and restarts it on the same port.
 */
package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cybero.rsunda12.templenavigator.model.TempleMarker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

public class TempleGroupActivityTest extends AppTestBase {
    /**
     * Row positions in the group list, in the order
     * groupListShowsIndexInChosenLanguageWithEnglishFallback asserts; the adapter has exactly five
     * rows, so APP is the last.
     */
    private static final int FILE = 0, SEARCH = 1, NEARBY = 2, GOOGLE = 3, APP = 4;

    /**
     * Runs before every test: data is synced first so the group index and temples exist when the
     * activity is built, and fine location is granted so every test starts with that permission
     * held.
     */
    @Before
    public void sync() {
        syncData();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a fresh activity through its full lifecycle on each call, so preferences set before
     * the call are the ones it reads; returns its group RecyclerView.
     */
    private RecyclerView groups() {
        return list(Robolectric.setupActivity(TempleGroupActivity.class), R.id.temple_group_view);
    }

    /** Taps the group and returns the titles of the temples that the started TempleActivity gets. */
    private List<String> open(RecyclerView groups, int position) {
        row(groups, position).performClick();
        // The activity start is polled for rather than read at once, since for the Google row it
        // only happens after the network answer arrives.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return titles(nextStarted());
    }

    /**
     * Package-private and static so other tests can reuse it; keeps the marker titles in intent
     * order, so equality checks on the list also check the nearest-first sort.
     */
    static List<String> titles(Intent intent) {
        List<String> titles = new ArrayList<>();
        for (TempleMarker marker : intent.<TempleMarker>getParcelableArrayListExtra("markers")) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private void search(RecyclerView groups, String key) {
        // Clears earlier toasts so toast() afterwards reflects only this search, e.g. null for a
        // blank key.
        ShadowToast.reset();
        row(groups, SEARCH).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted to the main looper, so the started
        // activity or toast is in place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupListShowsIndexInChosenLanguageWithEnglishFallback() {
        RecyclerView groups = groups();
        assertEquals(5, groups.getAdapter().getItemCount());
        assertEquals("Chennai Temples", rowText(groups, FILE, R.id.item));
        assertEquals("5 temples of Chennai", rowText(groups, FILE, R.id.textView1));
        assertEquals("Temples within 5 km", rowText(groups, NEARBY, R.id.textView1));
        assertEquals("Places within 5 km", rowText(groups, GOOGLE, R.id.textView1));

        // With "T" and radius 25, localized text is expected where the index has it and English
        // where it doesn't, as with the search row's subtitle and the Google row's title.
        utils.setPreference("language", "T");
        utils.setPreference("radius", "25");
        groups = groups();
        assertEquals("சென்னை கோயில்கள்", rowText(groups, FILE, R.id.item));
        assertEquals("5 சென்னை கோயில்கள்", rowText(groups, FILE, R.id.textView1));
        assertEquals("Find a temple by name or place", rowText(groups, SEARCH, R.id.textView1));
        assertEquals("25 km தூரத்தில் உள்ள கோயில்கள்", rowText(groups, NEARBY, R.id.textView1));
        assertEquals("Temples Near Me from Google", rowText(groups, GOOGLE, R.id.item));
    }

    @Test
    public void fileGroupOpensItsTemplesWithRouteAndIcon() {
        row(groups(), FILE).performClick();
        Intent intent = nextStarted();
        assertEquals(TempleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, titles(intent).size());
        assertEquals("chennai_route.json", intent.getStringExtra("routemap"));
        assertEquals(R.drawable.tn_about, intent.getIntExtra("img", 0));
    }

    @Test
    public void searchGroupFindsByNameOrPlaceAndIgnoresBlankKey() {
        RecyclerView groups = groups();
        // "kanchi" must match by place and "  MEENAKSHI " by name, trimmed and ignoring case; a
        // key of only spaces starts nothing and shows no toast, while an unknown place shows the
        // not-found toast.
        search(groups, "kanchi");
        assertEquals(List.of("Ekambareswarar Temple"), titles(nextStarted()));
        search(groups, "  MEENAKSHI ");
        assertEquals(List.of("Meenakshi Amman Temple"), titles(nextStarted()));
        search(groups, "   ");
        assertNull(nextStarted());
        assertNull(toast());
        search(groups, "Tirupati");
        assertNull(nextStarted());
        assertEquals("No Temples found...", toast());
    }

    @Test
    public void nearbyGroupListsTemplesWithinRadiusNearestFirst() {
        RecyclerView groups = groups();
        row(groups, NEARBY).performClick();
        // With no lat/lng preferences stored, the nearby row shows err_no_lat_lng and starts
        // nothing.
        assertEquals(app.getString(R.string.err_no_lat_lng), toast());
        assertNull(nextStarted());

        utils.setPreference("lat", "13.05");
        utils.setPreference("lng", "80.28");
        row(groups, NEARBY).performClick();
        Intent intent = nextStarted();
        // From 13.05, 80.28 at the default 5 km, only two temples fall inside, nearest first; each
        // snippet ends in "\n--" plus the distance, in metres below 1 km (550.8 m) and in
        // kilometres above it (2.1 km).
        assertEquals(List.of("Parthasarathy Temple", "Kapaleeshwarar Temple"), titles(intent));
        List<TempleMarker> markers = intent.getParcelableArrayListExtra("markers");
        assertEquals("Triplicane, Chennai\n--550.8 m", markers.get(0).getSnippet());
        assertEquals("Mylapore, Chennai\n--2.1 km", markers.get(1).getSnippet());
        assertEquals("Self", intent.getStringExtra("provider"));

        // Radius 10 takes in all five Chennai temples and radius 2 only the one 550.8 m away;
        // moving lat to 20.0 leaves none within 2 km, and the toast names that radius.
        utils.setPreference("radius", "10");
        row(groups, NEARBY).performClick();
        assertEquals(5, titles(nextStarted()).size());
        utils.setPreference("radius", "2");
        row(groups, NEARBY).performClick();
        assertEquals(List.of("Parthasarathy Temple"), titles(nextStarted()));
        utils.setPreference("lat", "20.0");
        row(groups(), NEARBY).performClick();
        assertNull(nextStarted());
        assertEquals("No Temples found within 2 km radius. Please set higher radius in Main menu and retry...", toast());
    }

    @Test
    public void networkGroupsAlertWhenOfflineOrGpsOff() {
        RecyclerView groups = groups();
        // GPS is switched off first, so the Google row fails on GPS; going offline then makes the
        // nearby row fail on the internet check, and nothing is started.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        row(groups, GOOGLE).performClick();
        assertEquals(app.getString(R.string.err_no_gps), toast());
        goOffline();
        row(groups, NEARBY).performClick();
        assertEquals(app.getString(R.string.err_no_internet), toast());
        assertNull(nextStarted());
    }

    @Test
    public void googleGroupListsNearbyPlacesOfItsTypeNearestFirstOrAlertsOnFailure() throws Exception {
        utils.setPreference("lat", "13.05");
        utils.setPreference("lng", "80.28");
        RecyclerView groups = groups();
        // The stub's places of this row's type within 5 km of 13.05, 80.28 are expected to come
        // back as these two, nearest first.
        assertEquals(List.of("Sri Parthasarathy Swamy Temple", "Sri Kapaleeshwarar Temple"), open(groups, GOOGLE));

        // A location far from every stub place gives an empty result, and the toast names the 5 km
        // radius.
        utils.setPreference("lat", "20.0");
        utils.setPreference("lng", "70.0");
        groups = groups();
        row(groups, GOOGLE).performClick();
        waitFor(() -> toast() != null);
        assertEquals("No places found within 5 km radius", toast());

        // With the shared server stopped, the request fails with a connection error whose name
        // appears in the toast, and the progress dialog must be dismissed; finally restarts the
        // server on the same port so later tests still reach it.
        server.stop(0);
        try {
            ShadowToast.reset();
            row(groups, GOOGLE).performClick();
            waitFor(() -> toast() != null);
            assertTrue(toast(), toast().contains("NoConnectionError"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server = StubServer.start(StubServer.PORT);
        }
    }

    @Test
    public void appGroupStartsInstalledAppElseItsStorePage() {
        RecyclerView groups = groups();
        // With no launcher activity registered for the package, the app row opens the store page
        // by its market URI.
        row(groups, APP).performClick();
        assertEquals("market://details?id=com.example.pilgrimguide", nextStarted().getDataString());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.pilgrimguide";
        launcher.activityInfo.name = "com.example.pilgrimguide.Main";
        // Registering a launcher ResolveInfo for the package makes its launch intent resolvable,
        // so the same row now starts that activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.pilgrimguide"), launcher);
        row(groups, APP).performClick();
        assertEquals("com.example.pilgrimguide.Main", nextStarted().getComponent().getClassName());
    }
}
