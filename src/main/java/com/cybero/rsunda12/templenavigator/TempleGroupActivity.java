/*
 * Shows a vertical list of temple groups read from a local index for the preferred language. A tap
 * on a row turns the chosen group into an Intent for TempleActivity that carries markers, an image
 * resource id, a route map and a share flag. The group's category picks the path: app hands off to
 * another activity, search asks for a key and filters the data file, dbnetwork reads stored
 * temples near the device, gnetwork queries a web nearby-places URL, and any other category loads
 * its whole data file. Both nearby paths need internet, GPS and mCurrentLocation, which location
 * updates or the saved lat and lng preferences fill in. Fused location updates run only while
 * mRequestingLocationUpdates is true; they are stopped in onPause and restarted in onResume.
 */
package com.cybero.rsunda12.templenavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleGroup;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.service.DataService;
import com.cybero.rsunda12.templenavigator.utilities.ClickListener;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.DataComparator;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.cybero.rsunda12.templenavigator.utilities.VolleySingleton;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the ClickListener for its own adapter, so row taps come back to itemClicked with the
 * tapped position.
 */
public class TempleGroupActivity extends AppCompatActivity implements ClickListener {
    private TempleUtils utils;
    private DataService dataService;
    private Context context;
    private TempleGroupListAdapter adapter;
    /**
     * Updates are asked for every 10 000 ms, and the next constant accepts them no faster than
     * every 5 000 ms; both are passed straight to LocationRequest in milliseconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private FusedLocationProviderClient mFusedLocationClient; private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest; private LocationCallback mLocationCallback; private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * mRequestingLocationUpdates is a boxed Boolean that gates start and stop in onResume, onPause
     * and configureLocation, so it must be assigned before any of those unboxes it, as onCreate
     * does.
     */
    private Boolean mRequestingLocationUpdates;private Location mCurrentLocation;private String mLastUpdateTime;
    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_group_list);
        this.context = getApplicationContext();
        utils = new TempleUtils(context);
        dataService =  new DataService(context);
        // A location restored here after recreation lets a later nearby tap skip the preference
        // fallback in itemClicked.
        restoreValuesFromBundle(savedInstanceState);
        mRequestingLocationUpdates = false;
        // Builds the list synchronously; on a JSON or missing-file error only a stack trace is
        // printed and configListview is not reached, so the recycler gets no adapter.
        loadTempleGroup();
    }

    private void loadTempleGroup()  {
        try {
            // The language preference selects which copy of the index DataService reads.
            String lang = utils.getPreference("language");
            List<TempleGroup> templeGroups = dataService.readIndex(lang,"index.e");
            configListview(templeGroups);
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on every network-category click and rebuilds the client, callback and request each
     * time, after stopping the updates of the previous click. The permission request is
     * asynchronous, so setup goes ahead without waiting for the user's answer, and updates start
     * here only when permission is already granted, else in onRequestPermissionsResult.
     */
    private void configureLocation() {
        // The old callback must be removed before mLocationCallback is replaced below, or it would
        // stay registered with no reference left to remove it. On the first click the flag is
        // false, so stopLocationUpdates never touches the still-null client.
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
        // Below API 23 permissions are granted at install, so the runtime request is made only on
        // M and later; request code 1 is what onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation gives the newest fix in the result; it and its time go into
                // fields that onSaveInstanceState writes out.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                // Saved as strings so itemClicked can rebuild a Location when mCurrentLocation is
                // null; for example latitude 12.97 is stored as "12.97" and parsed back to 12.97.
                utils.setPreference("lat",mCurrentLocation.getLatitude()+"");
                utils.setPreference("lng",mCurrentLocation.getLongitude()+"");
            }
        };
        // Stays false unless the permission check below lets updates start.
        mRequestingLocationUpdates = false;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A 100 ms maximum wait is far below the 10 s interval, so fixes are delivered one by one
        // rather than held back and batched.
        mLocationRequest.setMaxWaitTime(100);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }
    private void configListview(List<TempleGroup> templeGroups)  {
        RecyclerView recycler = findViewById(R.id.temple_group_view);
        // The adapter keeps the list as given, so positions passed to itemClicked index straight
        // into it.
        adapter = new TempleGroupListAdapter(templeGroups, this);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        llm.scrollToPosition(0);
        recycler.setLayoutManager(llm);
        // Until this listener is set, ViewHolder.onClick ignores taps.
        adapter.setClickListener(this);
    }

    @Override
    public void itemClicked(int position) {
        TempleGroup templeGroup = adapter.getItem(position);
        final String category = templeGroup.getCategory();
        // Only the two network categories need connectivity, GPS and a location; every other
        // category goes straight to building the Intent.
        if(category.equals("dbnetwork") || category.equals("gnetwork")) {
            // Internet is checked before GPS, and each failure shows its own alert and ends the
            // click with nothing started.
            if(!utils.checkInternet()) {
                utils.showAlert(R.string.err_no_internet);
                return;
            } else if(!utils.checkGPS()) {
                    utils.showAlert(R.string.err_no_gps);
                    return;
            } else {
                // Updates started here arrive asynchronously, so mCurrentLocation can still be
                // null on this same click; the saved preferences then stand in for a live fix.
                configureLocation();
                if(mCurrentLocation==null) {
                    String lat = utils.getPreference("lat");
                    String lng = utils.getPreference("lng");
                    // With no coordinates ever stored neither nearby search can run, since
                    // getLatLng and DataComparator both need a location.
                    if(lat.equals("") || lng.equals("")) {
                        utils.showAlert(R.string.err_no_lat_lng);
                        return;
                    }
                    Log.i("###", "Getting location from location pref");
                    // The provider string is only a label; the Location carries just the two saved
                    // coordinates, e.g. "12.97" and "77.59" become 12.97 and 77.59.
                    mCurrentLocation = new Location("Temple Navigator");
                    mCurrentLocation.setLatitude(Double.parseDouble(lat));
                    mCurrentLocation.setLongitude(Double.parseDouble(lng));
                }
            }
        }
        String lang = utils.getPreference("language");
        final String filename = templeGroup.getDataSource();
        final Intent templeIntent = new Intent(context, TempleActivity.class);
        templeIntent.putExtra("key", templeGroup.getKey());
        // Looks up the drawable by its name; getIdentifier returns 0 when no drawable of that name
        // exists.
        int imgId = context.getResources().getIdentifier(templeGroup.getImgSource(), "drawable", context.getPackageName());
        templeIntent.putExtra("img", imgId);
        templeIntent.putExtra("routemap", templeGroup.getRouteMap());
        templeIntent.putExtra("shareable", templeGroup.getSharable());
        // Any category not matched below, including unknown ones, falls to default and loads the
        // whole data file.
        switch (category) {
            case "app":
                // For app the data source is handed to startNewActivity, and the Intent prepared
                // above is never started.
                utils.startNewActivity(templeGroup.getDataSource());
                break;
            case "search":
                showSearchForm(templeIntent, lang, filename);
                break;
            case "dbnetwork":
                loadNearbyFromStorage(templeIntent, lang, filename);
                break;
            case "gnetwork":
                // For gnetwork the group key, not the data file, becomes the place type in the
                // request URL.
                loadNearbyFromGoogle(templeIntent, templeGroup.getKey());
                break;
            default:
                loadTemplesFromStorage(templeIntent, lang, filename);
        }
    }

    private void showSearchForm(Intent intent, String language, String filename) {
        // The EditText is captured by the button listener, so its text is read only when Search is
        // pressed.
        EditText searchEditText = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search Temple")
                .setMessage("Enter a Temple Name or Location?")
                .setIcon(R.mipmap.ic_logo)
                .setView(searchEditText)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = String.valueOf(searchEditText.getText());
                        searchTemple(intent, language, filename, key);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    private void searchTemple(Intent intent, String language, String filename, String key) {
        try {
            // A blank or whitespace-only key returns silently, with no alert and no file read.
            if(key.trim().length()==0) {
                return;
            }
            List<TempleMarker> markersList = dataService.readForSearch(language,filename, key);
            if(markersList.size()==0) {
                utils.showAlert("No Temples found...");
            } else {
                // The cast requires DataService to return an ArrayList, since
                // putParcelableArrayListExtra takes only that type.
                intent.putParcelableArrayListExtra("markers", (ArrayList<? extends Parcelable>) markersList);
                // "Self" marks markers read from local files, while the web path sends "Google".
                intent.putExtra("provider", "Self");
                startActivity(intent);
            }
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadTemplesFromStorage(Intent intent, String language, String filename) {
        try {
            // Unlike search and nearby, no empty check is made; the markers are passed on exactly
            // as read.
            List<TempleMarker> markersList = dataService.read(language, filename);
            intent.putParcelableArrayListExtra("markers", (ArrayList<? extends Parcelable>) markersList);
            intent.putExtra("provider", "Self");
            startActivity(intent);
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadNearbyFromStorage(Intent intent, String language, String filename) {
        // Radius and location must be known before reading; getLatLng relies on itemClicked having
        // set mCurrentLocation.
        double radius = utils.getRadiusForMap();
        LatLng latLng = getLatLng();
        try {
            // DataService does the radius filtering; ordering by location is applied afterwards,
            // only when something was found.
            List<TempleMarker> markersList = dataService.readNearBy(language, filename, latLng, radius);
            if(markersList.size()==0) {
               utils.showAlert("No Temples found within "+ utils.getRadiusForDisplay()+" radius. Please set higher radius in Main menu and retry...");
            } else {
                // DataComparator orders the markers using mCurrentLocation, so this too depends on
                // itemClicked having set it.
                DataComparator comparator = new DataComparator(mCurrentLocation);
                Collections.sort(markersList,comparator);
                intent.putParcelableArrayListExtra("markers", (ArrayList<? extends Parcelable>) markersList);
                intent.putExtra("provider", "Self");
                startActivity(intent);
            }
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dereferences mCurrentLocation without a check; both callers are reached only after
     * itemClicked has either kept a fix or rebuilt one from preferences.
     */
    private LatLng getLatLng() {
        return new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
    }

    private void loadNearbyFromGoogle(Intent intent, String type) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading, Please wait...");
        // The dialog is dismissed on every outcome: in both branches of the list onSuccess and in
        // onFail.
        progressDialog.show();
        LatLng latLng = getLatLng();
        // The URL resource is used as a format string filled, in order, with latitude, longitude
        // and the place type, each passed as a string, e.g. "12.97", "77.59" and the group key.
        String url = String.format(context.getResources().getString(R.string.google_nearby_url),
                String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), type);
        // The reply arrives later through the callback, so the Intent is completed and started
        // inside it rather than here.
        dataService.nearByTemplesFromGoogle(latLng, url, new DataCallback() {
            @Override
            public void onSuccess(List<TempleMarker> markersList) {
                if(markersList.size()==0) {
                    // An empty list is routed through onFail so the user sees a message; the extra
                    // dismiss that follows finds the dialog already closed.
                    onFail("No places found within 5 km radius");
                    progressDialog.dismiss();
                } else {
                    DataComparator comparator = new DataComparator(mCurrentLocation);
                    Collections.sort(markersList,comparator);
                    progressDialog.dismiss();
                    intent.putParcelableArrayListExtra("markers", (ArrayList<? extends Parcelable>) markersList);
                    intent.putExtra("provider", "Google");
                    startActivity(intent);
                }
            }
            // Only the marker-list form of onSuccess matters for this request; the Flyer and
            // Bitmap forms do nothing here.
            @Override
            public void onSuccess(Flyer flyer) {
            }
            @Override
            public void onSuccess(Bitmap imgFile) {
            }
            @Override
            public void onFail(String errorMessage) {
                progressDialog.dismiss();
                utils.showAlert(errorMessage);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolleySingleton.getInstance(context).cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only while the screen is in front; the flag stays true so onResume can
        // restart them.
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }
    private void restoreValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each key is checked on its own, so a missing one leaves its field untouched.
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean("is_requesting_updates");
            }
            if (savedInstanceState.containsKey("last_known_location")) {
                mCurrentLocation = savedInstanceState.getParcelable("last_known_location");
            }
            if (savedInstanceState.containsKey("last_updated_on")) {
                mLastUpdateTime = savedInstanceState.getString("last_updated_on");
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in restoreValuesFromBundle; putBoolean unboxes the flag, so
        // it must be non-null here.
        savedInstanceState.putBoolean("is_requesting_updates", mRequestingLocationUpdates);
        savedInstanceState.putParcelable("last_known_location", mCurrentLocation);
        savedInstanceState.putString("last_updated_on", mLastUpdateTime);
    }
    private void startLocationUpdates() {
        // Updates start only after the settings check for this request passes; both listeners are
        // tied to the activity, so the Tasks API drops them when it stops.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Settings failures carry a status code on an ApiException, which selects
                        // the case below.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // Shows the system dialog to turn location on; the user's choice
                            // returns to onActivityResult under REQUEST_CHECK_SETTINGS.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(TempleGroupActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("###", "PendingIntent unable to execute request.");
                                }
                                break;
                            // Any other status code matches no case and nothing is done.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                utils.showAlert("Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                        }
                    }
                });
    }
    private void stopLocationUpdates() {
        // Removes the callback from the current client; once configureLocation replaces both, only
        // the new pair can be removed.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Nothing to do. startLocationUpdates() gets called in onResume again.
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("###", "User chose not to make required location settings changes.");
                        // Clearing the flag keeps onResume from retrying and reopening the same
                        // settings dialog.
                        mRequestingLocationUpdates = false;
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 is the request code configureLocation passes to requestPermissions.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("### 8", "Location results");
                // Starts updates with the clients configureLocation already built before asking
                // for permission.
                mRequestingLocationUpdates = true;
                startLocationUpdates();
            } else {
                // After the alert, the app's system details page opens in a new task, where the
                // permission can be granted by hand.
                utils.showAlert("Permission denied");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.cybero.rsunda12.templenavigator", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
