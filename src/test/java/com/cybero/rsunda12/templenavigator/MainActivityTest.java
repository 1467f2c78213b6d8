/*
 * Drives the home screen (MainActivity) and AboutActivity under Robolectric against the stub
 * server. The tests cover the flyer load and data sync, the language and radius menus, the flyer
 * link icons, the option menu items, the tour button with and without data, and a stopped settings
 * server. Menus are built by hand and fed to onCreateOptionsMenu and onOptionsItemSelected.
 * Started intents are popped one at a time from the shadow application, so each assertion reads
 * the intent of the action just before it.
 */
package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.StubServer;

public class MainActivityTest extends AppTestBase {
    /**
     * The two English flyer texts the settings can produce; only the Kapaleeshwarar flyer has
     * every link, as the first test's icon checks show.
     */
    private static final String KAPALI = "Kapaleeshwarar Temple, Mylapore: a Shiva temple in the heart of Chennai.";
    private static final String MEENAKSHI = "Meenakshi Amman Temple, Madurai: known for its tall gopurams.";

    private static TextView desc(MainActivity activity) {
        return activity.findViewById(R.id.temple_desc);
    }

    /** Relaunches the home screen until the flyer with every link is drawn. */
    private MainActivity homeWithLinks() {
        // Each try builds a new activity, and a Meenakshi flyer is torn down through pause, stop
        // and destroy before the next try; the loop has no limit of its own.
        while (true) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> desc(controller.get()).length() > 0);
            if (desc(controller.get()).getText().toString().equals(KAPALI)) {
                ImageView share = controller.get().findViewById(R.id.img_share);
                // The icons can appear after the text, so waiting for the share drawable makes
                // sure the link icons are set before any clicks.
                waitFor(() -> share.getDrawable() != null);
                return controller.get();
            }
            controller.pause().stop().destroy();
        }
    }

    private static Menu menu(MainActivity activity) {
        // The PopupMenu with no anchor only supplies an empty Menu; the activity's own
        // onCreateOptionsMenu fills it and sets the checked states.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void click(MainActivity activity, Menu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void homeSyncsDataAndShowsFlyerWithItsLinkIcons() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> desc(activity).length() > 0);
        String text = desc(activity).getText().toString();
        // Either flyer may come back, so both texts pass.
        assertTrue(text, text.equals(KAPALI) || text.equals(MEENAKSHI));
        assertFalse(utils.getPreference("dataver").isEmpty());
        // The three files the sync must leave in the files directory.
        assertTrue(utils.dataExist("index.e") && utils.dataExist("master.e") && utils.dataExist("chennai_route.json"));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
        ImageView youtube = activity.findViewById(R.id.img_youtube);
        if (text.equals(KAPALI)) {
            waitFor(() -> youtube.getDrawable() != null);
        } else {
            // The Meenakshi flyer has no video, location or url, so those icons stay empty.
            assertNull(youtube.getDrawable());
            assertNull(((ImageView) activity.findViewById(R.id.img_location)).getDrawable());
            assertNull(((ImageView) activity.findViewById(R.id.img_url)).getDrawable());
        }
        // a rotation shows the same flyer again
        controller.recreate();
        // Compares against the text from before the rotation, so a rebuilt screen showing the
        // other flyer would time out here.
        waitFor(() -> desc(controller.get()).getText().toString().equals(text));
    }

    @Test
    public void languageMenuStoresChoiceAndRelabelsTextAndTour() {
        MainActivity activity = homeWithLinks();
        Menu menu = menu(activity);
        // With no language stored, menu1 starts checked.
        assertTrue(menu.findItem(R.id.menu1).isChecked());
        click(activity, menu, R.id.menu3);
        // menu3 stores the code T, and without a relaunch the description switches to the Tamil
        // text and the tour button to home_start_T.
        assertEquals("T", utils.getPreference("language"));
        assertEquals("கபாலீஸ்வரர் கோயில், மயிலாப்பூர்: சென்னையின் நடுவில் ஒரு சிவன் கோயில்.", desc(activity).getText().toString());
        ExtendedFloatingActionButton tour = activity.findViewById(R.id.tour);
        assertEquals(activity.getString(R.string.home_start_T), tour.getText().toString());
        // A rebuilt menu reads the stored choice back.
        assertTrue(menu(activity).findItem(R.id.menu3).isChecked());
    }

    @Test
    public void radiusMenuStoresChoiceAndChecksItOnRebuild() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> desc(activity).length() > 0); // no sync left to end in the next test
        Menu menu = menu(activity);
        // rad5 matches the 5 km default used when no radius is stored.
        assertTrue(menu.findItem(R.id.rad5).isChecked());
        click(activity, menu, R.id.rad25);
        // The radius is stored as the text "25", the form that TempleUtils.getRadius parses.
        assertEquals("25", utils.getPreference("radius"));
        assertTrue(menu(activity).findItem(R.id.rad25).isChecked());
    }

    @Test
    public void flyerLinksOpenNavigationShareVideoWikiAndWebPageOrAlertOffline() {
        MainActivity activity = homeWithLinks();
        activity.findViewById(R.id.img_location).performClick();
        // These values come from the Kapaleeshwarar flyer's lat,lng, video key, wiki and url.
        assertEquals("google.navigation:q=13.0339,80.2698", nextStarted().getDataString());
        activity.findViewById(R.id.img_share).performClick();
        assertTrue(sharedText(nextStarted()).contains("Kapaleeshwarar Temple, Mylapore"));
        activity.findViewById(R.id.img_youtube).performClick();
        assertEquals("https://www.youtube.com/watch?v=kapali_video", nextStarted().getDataString());
        activity.findViewById(R.id.img_wiki).performClick();
        assertEquals("https://en.wikipedia.org/wiki/Kapaleeshwarar_Temple", nextStarted().getDataString());
        activity.findViewById(R.id.img_url).performClick();
        assertEquals("https://example.com/kapaleeshwarar", nextStarted().getDataString());

        goOffline();
        for (int id : new int[]{R.id.img_location, R.id.img_youtube, R.id.img_wiki, R.id.img_url}) {
            // Cleared for each id so that the toast read belongs to this click and not the one
            // before.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals(activity.getString(R.string.err_no_internet), toast());
            // nextStarted pops the queue, so null means this click started nothing.
            assertNull(nextStarted());
        }
    }

    @Test
    public void menuItemsOpenDemoShareFormRatingAndAbout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> desc(activity).length() > 0); // no sync left to end in the next test
        Menu menu = menu(activity);
        click(activity, menu, R.id.appdemo);
        assertEquals("https://www.youtube.com/watch?v=TN-app-demo", nextStarted().getDataString());
        click(activity, menu, R.id.shareapp);
        assertTrue(sharedText(nextStarted()).endsWith("details?id=com.cybero.rsunda12.templenavigator"));
        click(activity, menu, R.id.new_temple);
        assertEquals(activity.getString(R.string.add_temple_gform_url), nextStarted().getDataString());
        click(activity, menu, R.id.rateapp);
        assertEquals("market://details?id=com.cybero.rsunda12.templenavigator", nextStarted().getDataString());
        click(activity, menu, R.id.about);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());

        goOffline();
        click(activity, menu, R.id.rateapp);
        assertEquals(activity.getString(R.string.err_no_internet), toast());
        assertNull(nextStarted());
    }

    @Test
    public void aboutShowsChosenLanguageSharesAndToastsCopyright() {
        // H is stored before the activity is built, so the page starts in that language.
        utils.setPreference("language", "H");
        View page = Robolectric.setupActivity(AboutActivity.class).findViewById(android.R.id.content);
        assertNotNull(findText(page, app.getString(R.string.about_text_H)));
        // Built from the current year, so the expected text follows the clock.
        String copyright = "Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " Temple Navigator";
        // tap climbs to the nearest parent that has a listener, since the text view itself may
        // have none.
        tap(findText(page, copyright));
        assertEquals(copyright, toast());
        tap(findText(page, "Share"));
        assertTrue(sharedText(nextStarted()).endsWith("details?id=com.cybero.rsunda12.templenavigator"));
    }

    @Test
    public void startTourWithoutDataAlertsOfflineThenSyncsAndOpensGroupList() {
        // Offline with no synced data, the tour must show err_no_internet_data_sync and start
        // nothing; the saved network is put back later.
        NetworkInfo network = goOffline();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.tour).performClick();
        assertEquals(activity.getString(R.string.err_no_internet_data_sync), toast());
        assertNull(nextStarted());

        setNetwork(network);
        activity.findViewById(R.id.tour).performClick();
        // The first online tap syncs and then opens the group list; the second tap below finds the
        // data present and opens it with no wait.
        waitFor(() -> utils.dataExist("index.e"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TempleGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.tour).performClick();
        assertEquals(TempleGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void stoppedSettingsServerEndsLoadingWithAlert() throws Exception {
        // stop(0) shuts the stub at once, so the settings request fails with Volley's
        // NoConnectionError.
        server.stop(0);
        try {
            Robolectric.setupActivity(MainActivity.class);
            waitFor(() -> toast() != null);
            assertTrue(toast().contains("NoConnectionError"));
            // The failure must also close the loading dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restarted in finally so the later tests still reach the stub on the same port.
            server = StubServer.start(StubServer.PORT);
        }
    }
}
