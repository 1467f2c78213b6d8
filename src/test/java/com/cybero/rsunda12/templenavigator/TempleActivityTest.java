/*
 * Drives the Chennai temple list (TempleActivity), its card menu, the big-image preview and
 * MapsActivity under Robolectric, on data synced from the stub server before each test. The
 * @Before method syncs the data, taps the first group row and keeps the started intent, so each
 * test opens TempleActivity as the group list would. Drive image downloads are sent to the stub
 * through a URL handler set once for the whole JVM. The map is a Mockito GoogleMap whose calls are
 * captured and checked.
 */
package com.cybero.rsunda12.templenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.stream.Collectors;

public class TempleActivityTest extends AppTestBase {
    /**
     * Kapaleeshwarar's position in the stub data; it is the navigation target and the camera
     * centre in the tests below.
     */
    private static final LatLng KAPALI = new LatLng(13.0339, 80.2698);
    private Intent chennai;

    /** The intent with which the group list opens the Chennai temples. */
    @Before
    public void openChennaiGroup() {
        syncData();
        // Clicking row 0 of the group list starts TempleActivity, and nextStarted captures the
        // intent it used.
        row(list(Robolectric.setupActivity(TempleGroupActivity.class), R.id.temple_group_view), 0).performClick();
        chennai = nextStarted();
    }

    private TempleActivity templeList() {
        // Each call builds a new activity from the saved intent, so the list always starts
        // unfiltered.
        return Robolectric.buildActivity(TempleActivity.class, chennai).setup().get();
    }

    private static PopupMenu cardMenu(TempleActivity activity, int position) {
        // textViewOptions opens the card's PopupMenu; ShadowPopupMenu returns the one shown last.
        row(list(activity, R.id.temple_view), position).findViewById(R.id.textViewOptions).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu menu, int id) {
        // Calls the menu's item listener directly, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** Sends the Drive client's calls to https://www.googleapis.com/ to the stub server. */
    private static void routeDriveToStub() {
        // URL accepts one factory per JVM and throws Error on a second call, so the catch below
        // keeps the first handler.
        try {
            // Returning null for any protocol other than https leaves http to the default handler,
            // so the redirected SERVER URL, which is http, is not routed again.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Any other https host fails with IOException instead of reaching the network.
                    if (!url.getHost().equals("www.googleapis.com")) throw new IOException("no route to " + url);
                    // getFile keeps the path and the query; dropping its leading slash joins it
                    // onto SERVER, e.g. /p?q=1 becomes SERVER + "p?q=1".
                    return new URL(SERVER + url.getFile().substring(1)).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    @Test
    public void templeListFiltersAsYouTypeAndOpensMapOnTap() {
        TempleActivity activity = templeList();
        RecyclerView temples = list(activity, R.id.temple_view);
        // The Chennai group holds five temples in the stub data.
        assertEquals(5, temples.getAdapter().getItemCount());
        SearchView search = activity.findViewById(R.id.search_view);
        // The uppercase query still narrows the list to exactly one temple.
        search.setQuery("TRIPLICANE", false);
        // Filtering finishes later, so the wait also needs the single row bound before it is read.
        waitFor(() -> temples.getAdapter().getItemCount() == 1 && temples.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Parthasarathy Temple", rowText(temples, 0, R.id.item));
        row(temples, 0).performClick();
        Intent map = nextStarted();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the tapped temple's position and all five markers, not just the filtered
        // list.
        assertEquals(new LatLng(13.054, 80.277), map.getParcelableExtra("selectedMarker"));
        assertEquals(5, map.getParcelableArrayListExtra("markers").size());
        search.setQuery("", false);
        waitFor(() -> temples.getAdapter().getItemCount() == 5);
    }

    @Test
    public void cardMenuNavigatesOpensWikiSharesAndReportsWrongLocation() {
        utils.setPreference("lat", "13.05");
        utils.setPreference("lng", "80.28");
        TempleActivity activity = templeList();
        PopupMenu menu = cardMenu(activity, 0);
        // The first card shows all five menu items.
        for (int i = 0; i < 5; i++) assertTrue(menu.getMenu().getItem(i).isVisible());
        pick(menu, R.id.mnu_start);
        assertEquals("google.navigation:q=13.0339,80.2698", nextStarted().getDataString());
        pick(menu, R.id.mnu_wiki);
        assertEquals("https://en.wikipedia.org/wiki/Kapaleeshwarar_Temple", nextStarted().getDataString());
        pick(menu, R.id.mnu_share);
        // Title and snippet are joined with a comma and no space, then the maps link built by
        // shareTemple follows.
        assertEquals("Kapaleeshwarar Temple,Mylapore, Chennai\nhttps://maps.google.com/?q=13.0339,80.2698",
                sharedText(nextStarted()));
        pick(menu, R.id.mnu_gps_issue);
        // The wrong-location report first asks for confirmation; only its positive button sends
        // the WhatsApp message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent whatsapp = nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT), whatsapp.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("The GPS location for Temple: Kapaleeshwarar Temple, Mylapore, Chennai is wrong."));
        // The second temple has no big image, so its menu hides mnu_big_image.
        assertFalse(cardMenu(activity, 1).getMenu().findItem(R.id.mnu_big_image).isVisible());
    }

    @Test
    public void bigImageDownloadsFromDriveIntoPreviewOrAlertsOnFailureOrOffline() {
        routeDriveToStub();
        utils.setPreference("language", "H");
        PopupMenu menu = cardMenu(templeList(), 0);
        // The menu titles follow the stored language, so with H item 4 shows the _H string.
        assertEquals(app.getString(R.string.mnu_big_image_H), menu.getMenu().getItem(4).getTitle().toString());
        pick(menu, R.id.mnu_big_image);
        ImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.iv_preview_image);
        waitFor(() -> preview.getDrawable() != null);
        // The stub's image for the first temple is 200 px wide, and that bitmap must end up in the
        // preview.
        assertEquals(200, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Temple 2's image is missing on the stub, so the preview opens but stays empty and the
        // toast carries the 404.
        pick(cardMenu(templeList(), 2), R.id.mnu_big_image);
        ImageView missing = ShadowDialog.getLatestDialog().findViewById(R.id.iv_preview_image);
        waitFor(() -> toast() != null);
        assertTrue(toast(), toast().contains("404"));
        assertNull(missing.getDrawable());

        goOffline();
        pick(cardMenu(templeList(), 0), R.id.mnu_big_image);
        // Offline, the item shows err_no_internet without trying a download.
        assertEquals(app.getString(R.string.err_no_internet), toast());
    }

    @Test
    public void mapShowsColouredMarkersAndRouteAndCentresOnChosenTemple() throws IOException {
        // Granted so that onMapReady turns on my-location, which is verified below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        row(list(templeList(), R.id.temple_view), 0).performClick();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, nextStarted()).setup().get();
        // The mock is primed with a camera at KAPALI and zoom 15, a projection whose visible
        // region is the bounds box, UI settings, and a new Marker for each addMarker call.
        GoogleMap map = mock(GoogleMap.class);
        Projection projection = mock(Projection.class);
        LatLngBounds bounds = new LatLngBounds(new LatLng(12.9, 80.1), new LatLng(13.1, 80.4));
        when(map.getCameraPosition()).thenReturn(new CameraPosition(KAPALI, 15, 0, 0));
        when(map.getProjection()).thenReturn(projection);
        when(projection.getVisibleRegion()).thenReturn(new VisibleRegion(bounds.southwest, bounds.southwest,
                bounds.northeast, bounds.northeast, bounds));
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        when(map.addMarker(any())).thenAnswer(call -> mock(Marker.class));
        when(map.getMaxZoomLevel()).thenReturn(21f);
        BitmapDescriptor hue = mock(BitmapDescriptor.class);
        // The static factories are mocked only inside this try; defaultMarker(0f) returns hue,
        // which matches the hue of 0 each marker keeps after its parcel trip through the intent.
        try (MockedStatic<CameraUpdateFactory> camera = mockStatic(CameraUpdateFactory.class);
             MockedStatic<BitmapDescriptorFactory> icons = mockStatic(BitmapDescriptorFactory.class)) {
            icons.when(() -> BitmapDescriptorFactory.defaultMarker(0f)).thenReturn(hue);
            maps.onMapReady(map);
            // With no language stored, the start toast is map_start_E.
            assertEquals(app.getString(R.string.map_start_E), toast());
            verify(map).setMyLocationEnabled(true);
            // The camera centres on the chosen temple at zoom 14.
            camera.verify(() -> CameraUpdateFactory.newLatLngZoom(KAPALI, 14f));
            ArgumentCaptor<PolylineOptions> route = ArgumentCaptor.forClass(PolylineOptions.class);
            verify(map).addPolyline(route.capture());
            // The route read from chennai_route.json has six points, the first at 13.052, 80.2121.
            assertEquals(6, route.getValue().getPoints().size());
            assertEquals(new LatLng(13.052, 80.2121), route.getValue().getPoints().get(0));

            // The markers are added after onMapReady returns, so the test waits for five addMarker
            // calls, one for each temple.
            waitFor(() -> mockingDetails(map).getInvocations().stream()
                    .filter(call -> call.getMethod().getName().equals("addMarker")).count() == 5);
            ArgumentCaptor<MarkerOptions> markers = ArgumentCaptor.forClass(MarkerOptions.class);
            verify(map, times(5)).addMarker(markers.capture());
            List<String> titles = markers.getAllValues().stream().map(MarkerOptions::getTitle).collect(Collectors.toList());
            assertTrue(titles.toString(), titles.contains("Kapaleeshwarar Temple") && titles.contains("Marundeeswarar Temple"));
            // Every marker must use the hue icon.
            assertTrue(markers.getAllValues().stream().allMatch(options -> options.getIcon() == hue));

            // a route file with no routes draws no polyline
            try (OutputStream out = app.openFileOutput("chennai_route.json", 0)) {
                // Overwrites the synced route file with an empty routes array.
                out.write("{\"routes\":[]}".getBytes());
            }
            maps.onMapReady(map);
            // verify defaults to times(1) and the earlier polyline is the only one, so the second
            // onMapReady added none.
            verify(map).addPolyline(any());
        }
    }
}
