/*
 * Shows temple markers on a Google Map using marker clustering. `onCreate` requests the latest map
 * renderer and waits for the map fragment asynchronously. `onMapReady` then reads the markers, the
 * selected position, the provider, the route text and the language from the starting intent. It
 * shows a start message in the chosen language and adds the markers to a cluster manager. It draws
 * a route polyline when route text is present and zooms to the selected marker. `OwnRendering`
 * sets each pin's colour, title and snippet, and `onMapsSdkInitialized` logs which renderer the
 * SDK actually used.
 */
package com.cybero.rsunda12.templenavigator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.service.DataService;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    private Context context;
    private TempleUtils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes `this` as the callback so `onMapsSdkInitialized` learns which renderer was
        // granted, because the SDK may fall back to the legacy one.
        MapsInitializer.initialize(
                getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.activity_maps);
        context = getApplicationContext();
        utils = new TempleUtils(context);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            utils.showAlert("Error Loading Google Map...");
        } else {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // Inital Setup to view entire India's Map
        LatLng latLng = new LatLng(21, 78);
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));

        // Handling Marker Clustering
        ClusterManager<TempleMarker> clusterManager;
        clusterManager = new ClusterManager<>(this, gMap);
        clusterManager.setRenderer(new OwnRendering(getApplicationContext(), gMap, clusterManager));

        // The cluster manager re-clusters markers each time the camera stops moving.
        gMap.setOnCameraIdleListener(clusterManager);

        // Handling Current Location
        gMap.getUiSettings().setZoomControlsEnabled(true);

        gMap.getUiSettings().setCompassEnabled(true);
        // The my-location layer is enabled only when fine location permission is already granted.
        // Otherwise the user is only shown an alert, and no permission request is made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gMap.setMyLocationEnabled(true);
        } else {
            utils.showAlert("Please enable permission to get Location...");
        }
        /* Location Handling Ends */

        // Read all the markers from Bundle
        Bundle extras = getIntent().getExtras();

        // The starting intent must carry non-null "provider", "routemap" and "lang" strings,
        // because each is used without a null check below.
        String provider = extras.getString("provider");
        LatLng selectedMarker = extras.getParcelable("selectedMarker");
        ArrayList<TempleMarker> markers = extras.getParcelableArrayList("markers");
        String routeMap = extras.getString("routemap");

        String lang = extras.getString("lang");
        String mapAlert;
        switch (lang) {
            case "E":
                mapAlert = context.getResources().getString(R.string.map_start_E);
                break;
            case "T":
                mapAlert = context.getResources().getString(R.string.map_start_T);
                break;
            case "H":
                mapAlert = context.getResources().getString(R.string.map_start_H);
                break;
            default:
                mapAlert = context.getResources().getString(R.string.map_start_E);
        }
        utils.showAlert(mapAlert);
        // Without markers, the method returns before any camera move, so the map stays on the
        // initial wide view.
        if (markers == null) {
            utils.showAlert("No places to add...");
            return;
        }
        // Clearing the map first removes earlier shapes. The route is then drawn before
        // `cluster()` places the markers.
        gMap.clear();
        clusterManager.clearItems();
        clusterManager.addItems(markers);

        // An empty route string skips route drawing entirely.
        if (routeMap.length() > 0) {
            DataService dataService = new DataService(getApplicationContext());
            List<List<HashMap<String, String>>> routes = dataService.analyseRoute(routeMap);
            drawPolyline(routes, gMap);
        }

        clusterManager.cluster();

        // Google results zoom to the map's maximum level. Any other provider zooms 7 levels less,
        // so with a maximum of 21 the camera uses 14.
        if (provider.equals("Google")) {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker, gMap.getMaxZoomLevel()));
        } else {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker, gMap.getMaxZoomLevel() - 7));
        }
    }

    /**
     * Each route is a list of point maps whose "lat" and "lng" values are decimal strings.
     * `Double.parseDouble` turns them into `LatLng` points, and a missing or malformed value
     * throws.
     */
    private void drawPolyline(List<List<HashMap<String, String>>> result, GoogleMap gMap) {
        ArrayList<LatLng> points;
        PolylineOptions lineOptions = null;
        for (int i = 0; i < result.size(); i++) {
            points = new ArrayList<LatLng>();
            lineOptions = new PolylineOptions();
            // Fetching i-th route
            List<HashMap<String, String>> path = result.get(i);
            // Fetching all the points in i-th route
            for (int j = 0; j < path.size(); j++) {
                HashMap<String, String> point = path.get(j);
                double lat = Double.parseDouble(point.get("lat"));
                double lng = Double.parseDouble(point.get("lng"));
                LatLng position = new LatLng(lat, lng);
                points.add(position);
            }
            // Adding all the points in the route to LineOptions
            lineOptions.addAll(points);
            // Line width is 9 pixels, drawn in solid blue.
            lineOptions.width(9);
            lineOptions.color(Color.BLUE);
        }
        // Drawing polyline of the last route in the Google Map, when there is one
        if (lineOptions != null) {
            gMap.addPolyline(lineOptions);
        }
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsActivity", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsActivity", "The legacy version of the renderer is used.");
                break;
        }
    }
}
